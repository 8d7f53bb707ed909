/*
 * Keeps per-user secrets in one EncryptedSharedPreferences file, as VpnConfigStore does: the account
 * password (for key backup and Element Call sign-in) and the stored Element Call session.
 */
package com.evvetix.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SecureStore {
    private const val FILE = "secure_store"

    @Volatile private var cached: SharedPreferences? = null

    fun password(context: Context, userId: String): String? = prefs(context).getString("password:$userId", null)

    fun savePassword(context: Context, userId: String, password: String) {
        prefs(context).edit().putString("password:$userId", password).apply()
    }

    fun elementCallSession(context: Context, userId: String): String? = prefs(context).getString("ec_session:$userId", null)

    fun saveElementCallSession(context: Context, userId: String, session: String) {
        prefs(context).edit().putString("ec_session:$userId", session).apply()
    }

    fun clearElementCallSession(context: Context, userId: String) {
        prefs(context).edit().remove("ec_session:$userId").apply()
    }

    /** Забывает всё, что хранится для пользователя (при выходе). */
    fun clearUser(context: Context, userId: String) {
        prefs(context).edit().remove("password:$userId").remove("ec_session:$userId").apply()
    }

    private fun prefs(context: Context): SharedPreferences {
        cached?.let { return it }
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
