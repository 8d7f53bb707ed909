/*
 * Stand-in for the SDK's room creation models: CreateRoomParams (what POST /createRoom is given) and
 * its presets, and RoomCreateContent with Predecessor, the m.room.create content that the
 * first-commit RoomCreateContentJsonAdapter is written for; nothing here reads m.room.create.
 */
package org.gallarel.android.sdk.api.session.room.model.create

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

open class CreateRoomParams {
    var name: String? = null
    val invitedUserIds: MutableList<String> = mutableListOf()
    var isDirect: Boolean? = null
    var preset: CreateRoomPreset? = null
}

enum class CreateRoomPreset(val value: String) {
    PRESET_PRIVATE_CHAT("private_chat"),
    PRESET_TRUSTED_PRIVATE_CHAT("trusted_private_chat"),
}

@JsonClass(generateAdapter = true)
data class RoomCreateContent(
    @Json(name = "creator") val creator: String? = null,
    @Json(name = "room_version") val roomVersion: String? = null,
    @Json(name = "predecessor") val predecessor: Predecessor? = null,
    @Json(name = "type") val type: String? = null,
    @Json(name = "additional_creators") val additionalCreators: List<String>? = null,
)

class Predecessor
