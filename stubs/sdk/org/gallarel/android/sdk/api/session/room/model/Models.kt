/* Stand-in for the SDK's room models: a room's summary as the rooms list shows it, and membership states. */
package org.gallarel.android.sdk.api.session.room.model

import com.squareup.moshi.Json
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent

data class RoomSummary(
    val roomId: String,
    val displayName: String,
    val membership: Membership,
    val isDirect: Boolean,
    val directUserId: String?,
    val latestPreviewableEvent: TimelineEvent?,
    val inviterId: String?,
)

enum class Membership {
    @Json(name = "none") NONE,
    @Json(name = "invite") INVITE,
    @Json(name = "join") JOIN,
    @Json(name = "leave") LEAVE,
}
