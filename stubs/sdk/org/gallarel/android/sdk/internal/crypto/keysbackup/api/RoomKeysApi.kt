/* Stand-in for the SDK's Retrofit API of the server key backup (room_keys endpoints, relative to /_matrix/client/v3/). */
package org.gallarel.android.sdk.internal.crypto.keysbackup.api

import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysVersion
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysVersionResult
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.CreateKeysBackupVersionBody
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.KeysBackupData
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Declares three calls; the SDK's interface also stores, updates and deletes backup keys and
 * versions.
 */
internal interface RoomKeysApi {
    @POST("room_keys/version")
    suspend fun createKeysBackupVersion(@Body createKeysBackupVersionBody: CreateKeysBackupVersionBody): KeysVersion

    @GET("room_keys/version")
    suspend fun getKeysBackupLastVersion(): KeysVersionResult

    @GET("room_keys/keys")
    suspend fun getRoomsKeysBackup(@Query("version") version: String): KeysBackupData
}
