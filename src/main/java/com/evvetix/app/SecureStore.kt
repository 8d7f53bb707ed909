/*
 * Keeps per-user secrets in one EncryptedSharedPreferences file, as VpnConfigStore does: the account
 * password (for key backup and Element Call sign-in) and the stored Element Call session.
 */
package com.evvetix.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Secrets kept per user id, encrypted with a key from the Android keystore. */
object SecureStore {
    private const val FILE = "secure_store"

    // Opening the encrypted file is slow (keystore work), so it is opened once per process.
    @Volatile private var cached: SharedPreferences? = null

    /** The stored account password, or null. */
    fun password(context: Context, userId: String): String? =
        prefs(context).getString("password:$userId", null)

    /** Keeps the account password for key backup and the Element Call sign-in. */
    fun savePassword(context: Context, userId: String, password: String) {
        prefs(context).edit().putString("password:$userId", password).apply()
    }

    /** The stored Element Call session (ElementCallSession.asStored text), or null. */
    fun elementCallSession(context: Context, userId: String): String? =
        prefs(context).getString("ec_session:$userId", null)

    /** Keeps the Element Call session, so the next conference skips the sign-in. */
    fun saveElementCallSession(context: Context, userId: String, session: String) {
        prefs(context).edit().putString("ec_session:$userId", session).apply()
    }

    /** Drops the stored Element Call session, e.g. after the server refused it. */
    fun clearElementCallSession(context: Context, userId: String) {
        prefs(context).edit().remove("ec_session:$userId").apply()
    }

    /** Забывает всё, что хранится для пользователя (при выходе). */
    fun clearUser(context: Context, userId: String) {
        prefs(context).edit().remove("password:$userId").remove("ec_session:$userId").apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        cached?.let { return it }
        // Checked again under the lock, so two threads never create the file at once.
        synchronized(this) {
            cached?.let { return it }
            val app = context.applicationContext
            val masterKey = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            return EncryptedSharedPreferences.create(
                app,
                FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            ).also { cached = it }
        }
    }
}
