/* Stand-in for the SDK's m.relates_to content: the relation type and the related event. */
package org.gallarel.android.sdk.api.session.room.model.relation

import com.squareup.moshi.Json

data class RelationDefaultContent(@Json(name = "rel_type") val type: String? = null, @Json(name = "event_id") val eventId: String? = null)
