/* Stand-in for the SDK's third-party invite content of a local room, read by the first-commit adapter. */
package org.gallarel.android.sdk.internal.session.room.create

import com.squareup.moshi.JsonClass
import org.gallarel.android.sdk.api.session.identity.ThreePid
import org.gallarel.android.sdk.api.session.room.model.Membership

@JsonClass(generateAdapter = true)
data class LocalRoomThirdPartyInviteContent(
    val membership: Membership,
    val displayName: String? = null,
    val isDirect: Boolean? = false,
    val thirdPartyInvite: ThreePid? = null,
)
