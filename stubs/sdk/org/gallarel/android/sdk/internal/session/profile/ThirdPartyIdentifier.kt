/* Stand-in for the SDK's third-party identifier of an account (GET /account/3pid), read by the first-commit adapter. */
package org.gallarel.android.sdk.internal.session.profile

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ThirdPartyIdentifier(
    val medium: String? = null,
    val address: String? = null,
    val validatedAt: Any? = null,
    val addedAt: Any? = null,
)
