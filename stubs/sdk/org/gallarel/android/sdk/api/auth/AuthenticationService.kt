/*
 * Stand-in for the SDK's authentication service: the login flow of a homeserver, the login and
 * registration wizards, and the last authenticated session, whose credentials are kept in the app's
 * SharedPreferences so that it survives a restart.
 */
package org.gallarel.android.sdk.api.auth

import android.content.Context
import org.gallarel.android.sdk.api.MatrixConfiguration
import org.gallarel.android.sdk.api.auth.data.Credentials
import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig
import org.gallarel.android.sdk.api.auth.registration.RegistrationWizard
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.internal.network.MatrixHttp
import org.gallarel.android.sdk.internal.network.moshi

class AuthenticationService internal constructor(private val context: Context, private val config: MatrixConfiguration) {
    private val prefs = context.getSharedPreferences("matrix_sdk_sessions", Context.MODE_PRIVATE)
    private val credentialsAdapter = moshi.adapter(Credentials::class.java)
    private var homeServer: String? = null
    private var wizard: RegistrationWizard? = null
    private var session: Session? = null

    /** The session of the last login or registration, read back from disk after a restart; null once signed out. */
    val lastAuthenticatedSession: Session?
        @Synchronized get() = session ?: prefs.getString(KEY, null)?.let { credentialsAdapter.fromJson(it) }
            ?.let { Session(context, config, it, this) }?.also { session = it }

    val loginWizard: LoginWizard
        get() = LoginWizard(this, http())

    val registrationWizard: RegistrationWizard
        get() = wizard ?: RegistrationWizard(this, http()).also { wizard = it }

    /** Reads the server's login flows (GET /login) and keeps the server for the wizards. */
    suspend fun getLoginFlow(homeServerConnectionConfig: HomeServerConnectionConfig) {
        val url = homeServerConnectionConfig.homeServerUri
        MatrixHttp(url).send("GET", "client/v3/login")
        homeServer = url
    }

    fun cancelPendingLoginOrRegistration() {
        wizard = null
    }

    private fun http() = MatrixHttp(homeServer ?: throw IllegalStateException("getLoginFlow() must be called first"))

    /** Makes the session of a /login or /register reply, stores it and makes it the last one. */
    @Synchronized
    internal fun createSession(reply: Map<String, Any?>): Session {
        val credentials = Credentials(reply["user_id"] as String, reply["access_token"] as String, reply["device_id"] as? String, homeServer)
        prefs.edit().putString(KEY, credentialsAdapter.toJson(credentials)).apply()
        wizard = null
        return Session(context, config, credentials, this).also { session = it }
    }

    @Synchronized
    internal fun forget(session: Session) {
        if (this.session === session) this.session = null
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "last_session"
    }
}

class LoginWizard internal constructor(private val auth: AuthenticationService, private val http: MatrixHttp) {
    suspend fun login(login: String, password: String, initialDeviceName: String): Session {
        val body = mapOf(
            "type" to "m.login.password",
            "identifier" to mapOf("type" to "m.id.user", "user" to login),
            "password" to password,
            "initial_device_display_name" to initialDeviceName,
        )
        return auth.createSession(http.send("POST", "client/v3/login", body))
    }
}
