/* Stand-in for the SDK's m.relates_to content, which the first-commit message content adapters name; nothing relates events here, so it carries no fields. */
package org.gallarel.android.sdk.api.session.room.model.relation

class RelationDefaultContent
