/* Stand-in for the SDK's user model, as the user directory search returns it. */
package org.gallarel.android.sdk.api.session.user.model

data class User(val userId: String, val displayName: String? = null)
