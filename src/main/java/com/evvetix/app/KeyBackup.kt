/*
 * Keeps this session's device attached to the account's server key backup. ensure runs sync on the
 * IO dispatcher under one shared lock and retries it. sync creates a backup version from the
 * passphrase when none exists. For an existing backup, it first makes the backup trusted, then
 * restores keys, then starts backing up. hasServerBackup only reads the server state; restore
 * takes the account password for the restore dialog and gives back the recovery key.
 */
package com.evvetix.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysBackupLastVersionResult

/**
 * Keeps this device joined to the account's server-side Megolm key backup, so that room
 * history encrypted before this device existed can be decrypted. Creates the backup when
 * the account has none and a passphrase is available.
 */
object KeyBackup {
    private const val TAG = "KeyBackup"
    /**
     * The single lock is shared by every caller, so two ensure calls never run sync at the same
     * time, even for different sessions.
     */
    private val mutex = Mutex()

    /**
     * Runs [sync] under a lock, up to three attempts, pausing four seconds after each failed
     * attempt. Returns whether one of the attempts succeeded.
     */
    suspend fun ensure(session: Session, password: String?): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            repeat(3) { attempt ->
                if (runCatching { sync(session, password) }.onFailure {
                        Log.w(TAG, "keys backup attempt ${attempt + 1} failed", it)
                    }.isSuccess) return@withLock true
                // The pause also follows the third failure, so three failures spend 12 seconds
                // waiting before false is returned.
                delay(4000)
            }
            false
        }
    }

    /**
     * Whether the server holds a key backup for this account; false on any error.
     */
    suspend fun hasServerBackup(session: Session): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // A null result, NoKeysBackup or a thrown error all give false.
            session.cryptoService().keysBackupService().getCurrentVersion() is KeysBackupLastVersionResult.KeysBackup
        }.getOrDefault(false)
    }

    /**
     * Restores the server backup with the account password and returns its recovery key, or null
     * when the server holds no backup. A wrong password throws.
     */
    suspend fun restore(session: Session, password: String): String? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val backup = session.cryptoService().keysBackupService()
            val version = (backup.getCurrentVersion() as? KeysBackupLastVersionResult.KeysBackup)?.keysVersionResult
                ?: return@withLock null
            backup.restoreKeyBackupWithPassword(version, password, null, null, null)
            backup.checkAndStartKeysBackup()
            backup.getKeyBackupRecoveryKeyInfo()?.recoveryKey
        }
    }

    private suspend fun sync(session: Session, password: String?) {
        val backup = session.cryptoService().keysBackupService()
        when (val current = backup.getCurrentVersion()) {
            // A null version result is handled the same as having no backup, so a new backup may
            // be created.
            null, is KeysBackupLastVersionResult.NoKeysBackup -> {
                // Without a passphrase there is nothing to create.
                if (password == null) return
                val creationInfo = backup.prepareKeysBackupVersion(password, null)
                backup.createKeysBackupVersion(creationInfo)
                Log.i(TAG, "keys backup created")
            }
            is KeysBackupLastVersionResult.KeysBackup -> {
                // Without a passphrase, an existing backup is neither trusted, restored nor
                // started.
                if (password == null) return
                val version = current.keysVersionResult
                if (!backup.getKeysBackupTrust(version).usable) {
                    // Trust the existing backup with the passphrase; give up if it is rejected.
                    runCatching { backup.trustKeysBackupVersionWithPassphrase(version, password) }
                        .onFailure {
                            Log.w(TAG, "backup passphrase rejected; history will not be restored", it)
                            // This returns from sync normally, so ensure counts it as success and
                            // does not retry with the rejected passphrase.
                            return
                        }
                }
                if (backup.canRestoreKeys()) {
                    val imported = backup.restoreKeyBackupWithPassword(
                        version,
                        password,
                        null,
                        null,
                        null,
                    )
                    Log.i(TAG, "restored ${imported.successfullyNumberOfImportedKeys} of ${imported.totalNumberOfKeys} keys")
                }
                // Starting the backup is reached only after trust succeeded, even when no restore
                // ran.
                backup.checkAndStartKeysBackup()
            }
        }
    }
}
