/* Stand-in for the SDK's name providers: fallbacks for display names of items and rooms, and custom previewable event types. */
package org.gallarel.android.sdk.api.provider

import org.gallarel.android.sdk.api.util.MatrixItem

interface MatrixItemDisplayNameFallbackProvider {
    fun getDefaultName(matrixItem: MatrixItem): String
}

interface RoomDisplayNameFallbackProvider {
    fun excludedUserIds(roomId: String): List<String>
    fun getNameForRoomInvite(): String
    fun getNameForEmptyRoom(isDirect: Boolean, activeMemberIds: List<String>): String
    fun getNameFor1member(userId: String): String
    fun getNameFor2members(userId1: String, userId2: String): String
    fun getNameFor3members(userId1: String, userId2: String, userId3: String): String
    fun getNameFor4members(userId1: String, userId2: String, userId3: String, userId4: String): String
    fun getNameFor4membersAndMore(userId1: String, userId2: String, userId3: String, count: Int): String
}

interface CustomEventTypesProvider {
    val customPreviewableEventTypes: List<String>
}
