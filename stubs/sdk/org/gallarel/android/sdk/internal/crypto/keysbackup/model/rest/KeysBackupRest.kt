/*
 * Stand-in for the SDK's key backup REST layer: the Retrofit RoomKeysApi on the room_keys endpoints,
 * the bodies it sends and reads (KeyBackupData is read by the first-commit adapter) and the task
 * interface that DefaultCreateKeysBackupVersionTask implements.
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
