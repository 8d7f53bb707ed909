/*
 * Stand-in for the SDK's key backup REST bodies: the body that creates a backup version, and the
 * keys a version holds (KeysBackupData by room, RoomKeysBackupData by session, and KeyBackupData,
 * one session's key, read through the first-commit KeyBackupDataJsonAdapter).
 */
package org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.gallarel.android.sdk.internal.network.parsing.ForceToBoolean

data class CreateKeysBackupVersionBody(
    @Json(name = "algorithm") val algorithm: String,
    @Json(name = "auth_data") val authData: Map<String, Any>,
)

@JsonClass(generateAdapter = true)
data class KeyBackupData(
    val firstMessageIndex: Long,
    val forwardedCount: Int,
    @ForceToBoolean val isVerified: Boolean,
    val sessionData: Map<String, Any>,
    val sharedHistory: Boolean = false,
)

data class RoomKeysBackupData(@Json(name = "sessions") val sessions: Map<String, KeyBackupData> = emptyMap())

data class KeysBackupData(@Json(name = "rooms") val rooms: Map<String, RoomKeysBackupData> = emptyMap())
