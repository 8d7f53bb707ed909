/*
 * Settings and sign-in for the Element Call screen that works without a room: where the Element
 * Call web app and the Matrix server are, guest accounts made by the server's guest registration,
 * and the signed-in user's stored call session or password (SecureStore through ElementCallAuth).
 */
package com.evvetix.app.ui

import android.content.Context
import com.evvetix.app.MatrixSession
import com.evvetix.app.SecureStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ElementCallDefaults {
    /** Адрес веб-приложения Element Call (конференции комнат и звонок без комнаты). */
    const val ELEMENT_CALL_URL = "https://meet.example"
    /** Сервер Matrix на этой машине — если в приложении нет входа в аккаунт. */
    const val MATRIX_HOMESERVER_URL = "http://localhost:8008"
}

object ElementCallConfig {
    class Configured(val accountBaseUrl: String, val matrixHomeserverUrl: String)

    /** Гостей создаёт сервер текущей сессии (или сервер по умолчанию); адрес должен разбираться. */
    fun assertConfigured(): Configured {
        val hs = activeSession()?.sessionParams?.homeServerUrlBase ?: ElementCallDefaults.MATRIX_HOMESERVER_URL
        checkNotNull(hs.toHttpUrlOrNull()) { "Неверный адрес сервера Matrix: $hs" }
        return Configured(hs, hs)
    }
}

object ElementCallClient {
    const val PUBLIC_ROOM_URL = "${ElementCallDefaults.ELEMENT_CALL_URL}/room/#/conference"

    /** Гостевая регистрация (POST /register?kind=guest) сразу даёт вошедшую сессию. */
    suspend fun createGuestAndLogin(accountBaseUrl: String, matrixHomeserverUrl: String): ElementCallSession =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("${accountBaseUrl.trimEnd('/')}/_matrix/client/v3/register?kind=guest")
                .post("{}".toRequestBody(ElementCallAuth.JSON))
                .build()
            ElementCallAuth.http.newCall(request).execute().use { resp ->
                check(resp.isSuccessful) { "Сервер не создал гостя: HTTP ${resp.code}" }
                val json = JSONObject(resp.body?.string().orEmpty())
                ElementCallSession(
                    json.getString("user_id"), json.getString("device_id"), json.getString("access_token"),
                    matrixHomeserverUrl,
                )
            }
        }
}

/** Учётные данные вошедшего пользователя: сохранённая сессия звонка или пароль из SecureStore. */
object ElementCallCredentialsStore {
    fun hasSignedInCredentials(context: Context) =
        activeSession()?.let { SecureStore.elementCallSession(context, it.myUserId) } != null

    fun hasProvisionedCredentials(context: Context) =
        activeSession()?.let { SecureStore.password(context, it.myUserId) } != null

    /** Без [password] — сохранённая сессия или сохранённый пароль; с ним — вход этим паролем. */
    suspend fun login(context: Context, password: String? = null): Result<ElementCallSession> {
        val session = activeSession() ?: return Result.failure(IllegalStateException("Нет входа в аккаунт"))
        val hs = session.sessionParams.homeServerUrlBase
        val res = if (password == null) ElementCallAuth.obtain(context, hs, session.myUserId)
        else ElementCallAuth.signIn(context, hs, session.myUserId, password)
        return when (res) {
            is ElementCallAuth.Result.Ready -> Result.success(res.session.copy(matrixHomeserverUrl = hs))
            is ElementCallAuth.Result.Failure -> Result.failure(IllegalStateException(res.message))
            ElementCallAuth.Result.NeedsPassword -> Result.failure(IllegalStateException("Нужен пароль от аккаунта"))
        }
    }
}

private fun activeSession() = (MatrixSession.state.value as? MatrixSession.State.Active)?.session
