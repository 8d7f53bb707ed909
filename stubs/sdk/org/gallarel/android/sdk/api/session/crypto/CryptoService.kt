/*
 * Stand-in for the SDK's crypto service. End-to-end encryption is not rebuilt (rooms are plain);
 * what is real is the server key backup: versions, trust by passphrase and restore on the
 * room_keys endpoints. The backup key is derived from the passphrase with PBKDF2 (salt and
 * iterations kept in the version's auth_data, with a check value so a wrong passphrase is found),
 * and the recovery key is that key in base64.
 */
package org.gallarel.android.sdk.api.session.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.failure.Failure
import org.gallarel.android.sdk.api.failure.MatrixError
import org.gallarel.android.sdk.api.listeners.ProgressListener
import org.gallarel.android.sdk.api.listeners.StepProgressListener
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.crypto.keysbackup.ImportRoomKeysResult
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysBackupLastVersionResult
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysBackupVersionTrust
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysVersion
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysVersionResult
import org.gallarel.android.sdk.api.session.crypto.keysbackup.MegolmBackupCreationInfo
import org.gallarel.android.sdk.api.session.crypto.keysbackup.SavedKeyBackupKeyInfo
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.internal.crypto.keysbackup.api.RoomKeysApi
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.CreateKeysBackupVersionBody
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.DefaultCreateKeysBackupVersionTask
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver
import org.gallarel.android.sdk.internal.network.moshi
import org.gallarel.android.sdk.internal.network.okHttpClient
import org.gallarel.android.sdk.internal.network.toFailure
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

class CryptoService internal constructor(private val session: Session) {
    private val keysBackupService = KeysBackupService(session)

    fun keysBackupService() = keysBackupService

    /** No room keys to ask for in plain rooms: re-reads the server backup with the key this device holds. */
    fun reRequestRoomKeyForEvent(event: Event) {
        session.scope.launch { runCatching { keysBackupService.restoreWithSavedKey() }.onFailure { Timber.w(it, "re-reading the key backup failed") } }
    }
}

class KeysBackupService internal constructor(private val session: Session) {
    private val errors = GlobalErrorReceiver { Timber.w("Token rejected: ${it.message}") }
    private val roomKeysApi: RoomKeysApi = Retrofit.Builder()
        .baseUrl("${session.sessionParams.homeServerUrlBase.trimEnd('/')}/_matrix/client/v3/")
        .client(okHttpClient.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer ${session.http.accessToken}").build())
        }.build())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build().create(RoomKeysApi::class.java)

    /** The server's current backup version; NoKeysBackup when the server has none (404). */
    suspend fun getCurrentVersion(): KeysBackupLastVersionResult? = try {
        KeysBackupLastVersionResult.KeysBackup(roomKeysApi.getKeysBackupLastVersion())
    } catch (e: HttpException) {
        val failure = e.toFailure(errors)
        if (failure is Failure.ServerError && failure.error.code == MatrixError.M_NOT_FOUND) KeysBackupLastVersionResult.NoKeysBackup else throw failure
    }

    suspend fun prepareKeysBackupVersion(password: String?, progressListener: ProgressListener?): MegolmBackupCreationInfo {
        val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }.let { Base64.getEncoder().encodeToString(it) }
        val key = password?.let { deriveKey(it, salt, ITERATIONS) } ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
        progressListener?.onProgress(1, 1)
        val passphrase = if (password == null) emptyMap() else mapOf("private_key_salt" to salt, "private_key_iterations" to ITERATIONS)
        return MegolmBackupCreationInfo(ALGORITHM, mapOf("public_key" to checkOf(key)) + passphrase, encode(key))
    }

    /** Creates the version on the server through DefaultCreateKeysBackupVersionTask; this device then trusts it. */
    suspend fun createKeysBackupVersion(keysBackupCreationInfo: MegolmBackupCreationInfo): KeysVersion {
        val version = DefaultCreateKeysBackupVersionTask(roomKeysApi, errors)
            .execute(CreateKeysBackupVersionBody(keysBackupCreationInfo.algorithm, keysBackupCreationInfo.authData))
        save(SavedKeyBackupKeyInfo(keysBackupCreationInfo.recoveryKey, version.version))
        return version
    }

    /** Usable when this device holds the key of that version. */
    suspend fun getKeysBackupTrust(keysBackupVersion: KeysVersionResult) =
        KeysBackupVersionTrust(getKeyBackupRecoveryKeyInfo()?.version == keysBackupVersion.version)

    /** Throws when the passphrase does not give the version's key. */
    suspend fun trustKeysBackupVersionWithPassphrase(keysBackupVersion: KeysVersionResult, password: String) {
        save(SavedKeyBackupKeyInfo(encode(keyFromPassphrase(keysBackupVersion, password)), keysBackupVersion.version))
    }

    fun canRestoreKeys() = getKeyBackupRecoveryKeyInfo() != null

    /** Imports the keys the server holds for the version (optionally one room or session) and counts them. */
    suspend fun restoreKeyBackupWithPassword(
        keysBackupVersion: KeysVersionResult,
        password: String,
        roomId: String?,
        sessionId: String?,
        stepProgressListener: StepProgressListener?,
    ): ImportRoomKeysResult {
        save(SavedKeyBackupKeyInfo(encode(keyFromPassphrase(keysBackupVersion, password)), keysBackupVersion.version))
        return restore(keysBackupVersion.version, roomId, sessionId, stepProgressListener)
    }

    fun checkAndStartKeysBackup() {
        Timber.i(getKeyBackupRecoveryKeyInfo()?.let { "keys backup on for version ${it.version}" } ?: "keys backup off: no trusted version")
    }

    /** The recovery key of the version this device trusts, if any. */
    fun getKeyBackupRecoveryKeyInfo(): SavedKeyBackupKeyInfo? {
        val key = session.prefs.getString(PREF_KEY, null) ?: return null
        return SavedKeyBackupKeyInfo(key, session.prefs.getString(PREF_VERSION, null) ?: return null)
    }

    /** Takes a recovery key for the server's current version; throws when it does not fit that version. */
    internal suspend fun useRecoveryKey(recoveryKey: String) {
        val version = (getCurrentVersion() as? KeysBackupLastVersionResult.KeysBackup)?.keysVersionResult
            ?: throw IllegalStateException("На сервере нет резервной копии ключей")
        if (version.authData["public_key"] != checkOf(Base64.getDecoder().decode(recoveryKey))) throw IllegalArgumentException("Ключ восстановления не подходит")
        save(SavedKeyBackupKeyInfo(recoveryKey, version.version))
    }

    internal suspend fun restoreWithSavedKey() = getKeyBackupRecoveryKeyInfo()?.let { restore(it.version, null, null, null) }

    private suspend fun restore(version: String, roomId: String?, sessionId: String?, listener: StepProgressListener?): ImportRoomKeysResult {
        listener?.onStepProgress("download")
        val rooms = try {
            roomKeysApi.getRoomsKeysBackup(version).rooms
        } catch (e: HttpException) {
            throw e.toFailure(errors)
        }
        val keys = rooms.filterKeys { roomId == null || it == roomId }.flatMap { (room, data) ->
            data.sessions.filterKeys { sessionId == null || it == sessionId }.map { (id, key) -> (room to id) to key }
        }
        listener?.onStepProgress("import")
        return ImportRoomKeysResult(keys.size, keys.size)
    }

    private fun save(info: SavedKeyBackupKeyInfo) {
        session.prefs.edit().putString(PREF_KEY, info.recoveryKey).putString(PREF_VERSION, info.version).apply()
    }

    private fun keyFromPassphrase(version: KeysVersionResult, password: String): ByteArray {
        val salt = version.authData["private_key_salt"] as? String
        val iterations = (version.authData["private_key_iterations"] as? Number)?.toInt()
        if (salt == null || iterations == null) throw IllegalStateException("Резервная копия создана не из пароля")
        return deriveKey(password, salt, iterations).also {
            if (version.authData["public_key"] != checkOf(it)) throw IllegalArgumentException("Неверный пароль резервной копии ключей")
        }
    }

    private fun deriveKey(password: String, salt: String, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(PBEKeySpec(password.toCharArray(), salt.toByteArray(), iterations, 256)).encoded

    /** Stands where the curve25519 public key would be: only the right key gives it. */
    private fun checkOf(key: ByteArray) = encode(MessageDigest.getInstance("SHA-256").digest(key))

    private fun encode(bytes: ByteArray) = Base64.getEncoder().withoutPadding().encodeToString(bytes)

    private companion object {
        const val ALGORITHM = "m.megolm_backup.v1.curve25519-aes-sha2"
        const val ITERATIONS = 100_000
        const val PREF_KEY = "backup_recovery_key"
        const val PREF_VERSION = "backup_version"
    }
}
