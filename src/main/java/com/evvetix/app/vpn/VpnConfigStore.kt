/*
 * Stores the VPN profile, kept as its URI string, and the set of allowed app packages in one
 * EncryptedSharedPreferences file. That file is opened on first use and cached for the process.
 * The profile is parsed again on every load, so a stored URI that no longer parses reads as having
 * no profile.
 */
package com.evvetix.app.vpn

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object VpnConfigStore {
  private const val FILE = "vpn_secure"
  private const val KEY_PROFILE = "profile_uri"
  private const val KEY_ALLOWED = "allowed_apps"

  /**
   * Set once inside the synchronized block and read without locking on later calls.
   */
  @Volatile private var cached: SharedPreferences? = null

  fun loadProfile(context: Context): VpnProfile? {
    val uri = prefs(context).getString(KEY_PROFILE, null) ?: return null
    // A parse exception gives null, the same as a missing profile.
    return runCatching { VpnProfile.parse(uri) }.getOrNull()
  }

  fun saveProfile(context: Context, profile: VpnProfile) {
    // apply writes the change asynchronously, while later reads in memory see it at once.
    prefs(context).edit().putString(KEY_PROFILE, profile.uri).apply()
  }

  fun clearProfile(context: Context) {
    prefs(context).edit().remove(KEY_PROFILE).apply()
  }

  /** Приложения, трафик которых идёт через VPN. Пусто → весь трафик. */
  fun loadAllowedApps(context: Context): Set<String> =
    prefs(context).getStringSet(KEY_ALLOWED, emptySet())?.toSet().orEmpty()

  fun saveAllowedApps(context: Context, packages: Set<String>) {
    prefs(context).edit().putStringSet(KEY_ALLOWED, packages).apply()
  }

  /** Ленивый доступ к EncryptedSharedPreferences с кэшированием экземпляра. */
  private fun prefs(context: Context): SharedPreferences {
    // Double-checked locking: a fast path without the lock, then a second check under the lock, so
    // the file and master key are created only once.
    cached?.let { return it }
    synchronized(this) {
      cached?.let { return it }
      val app = context.applicationContext
      // Built from the application context, so the cached instance holds no reference to an
      // activity or service.
      val masterKey = MasterKey.Builder(app)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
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
