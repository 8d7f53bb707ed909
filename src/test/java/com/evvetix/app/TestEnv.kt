/*
 * Shared test set-up: one homeserver stand-in per JVM on 127.0.0.1, the device keystore stand-in
 * that EncryptedSharedPreferences needs, and a login through the app's MatrixSession.
 */
package com.evvetix.app

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import homeserver.Homeserver
import keystore.AndroidKeyStoreStandIn
import org.gallarel.android.sdk.api.session.Session

object TestEnv {
    val server: Homeserver by lazy { Homeserver().start() }

    fun install() = AndroidKeyStoreStandIn.install()

    suspend fun login(user: String, password: String): Session {
        install()
        return MatrixSession.login(server.baseUrl, user, password)
    }
}

/** The first view of [type] in this view's tree, itself included. */
fun <T : View> View.firstOf(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.firstOf(type) }
