/* Stand-in for the SDK's key backup models: server versions, what creating one takes, trust, restore counts and the saved recovery key. */
package org.gallarel.android.sdk.api.session.crypto.keysbackup

import com.squareup.moshi.Json

sealed class KeysBackupLastVersionResult {
    data class KeysBackup(val keysVersionResult: KeysVersionResult) : KeysBackupLastVersionResult()
    object NoKeysBackup : KeysBackupLastVersionResult()
}

data class KeysVersion(@Json(name = "version") val version: String)

data class KeysVersionResult(
    @Json(name = "auth_data") val authData: Map<String, Any>,
    @Json(name = "version") val version: String,
)

data class MegolmBackupCreationInfo(val algorithm: String, val authData: Map<String, Any>, val recoveryKey: String)

data class KeysBackupVersionTrust(val usable: Boolean)

data class ImportRoomKeysResult(val totalNumberOfKeys: Int, val successfullyNumberOfImportedKeys: Int)

data class SavedKeyBackupKeyInfo(val recoveryKey: String, val version: String)
