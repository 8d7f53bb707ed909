package com.evvetix.app.ui

import android.content.Context
import com.evvetix.app.SecureStore
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Авторизация в Element Call по обычному паролю Matrix (`m.login.password`).
 */
object ElementCallAuth {

    sealed interface Result {
        /** Есть готовая сессия — можно сразу звонить. */
        data class Ready(val session: ElementCallSession) : Result
        data class Failure(val message: String) : Result
        /** Рабочей сессии нет, а пароля тоже нет — нужно спросить его у пользователя. */
        data object NeedsPassword : Result
    }

    internal val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    internal val JSON = "application/json".toMediaType()

    /**
     * Готовит сессию Element Call без диалогов: проверяет сохранённую сессию,
     * а если её нет или токен мёртв — логинится паролем из защищённого хранилища.
     */
    suspend fun obtain(context: Context, homeServer: String, userId: String): Result =
        withContext(Dispatchers.IO) {
            ElementCallSession.fromStored(SecureStore.elementCallSession(context, userId))
                ?.let { stored ->
                    // Нет связи — токен не проверен: сессия остаётся до следующей попытки.
                    val owner = try {
                        whoAmI(homeServer, stored.accessToken)
                    } catch (e: IOException) {
                        return@withContext Result.Failure("Нет связи с сервером: ${e.message ?: "ошибка сети"}")
                    }
                    if (owner == userId) {
                        return@withContext Result.Ready(stored)
                    }
                    // Токен мёртв или принадлежит другому пользователю — стираем сессию и перелогиниваемся.
                    SecureStore.clearElementCallSession(context, userId)
                }

            val password = SecureStore.password(context, userId)
                ?: return@withContext Result.NeedsPassword

            signIn(context, homeServer, userId, password, rememberPassword = false)
        }

    /**
     * Входит на сервер паролем [password] и сохраняет сессию; при
     * rememberPassword=true пароль тоже кладётся в защищённое хранилище.
     */
    suspend fun signIn(
        context: Context,
        homeServer: String,
        userId: String,
        password: String,
        rememberPassword: Boolean = true,
    ): Result = withContext(Dispatchers.IO) {
        when (val login = login(homeServer, userId, password)) {
            is Login.Ok -> {
                if (rememberPassword) SecureStore.savePassword(context, userId, password)
                SecureStore.saveElementCallSession(context, userId, login.session.asStored())
                Result.Ready(login.session)
            }
            Login.BadCredentials -> Result.Failure("Сервер отклонил пароль аккаунта")
            is Login.Error -> Result.Failure(login.message)
        }
    }

    private sealed interface Login {
        data class Ok(val session: ElementCallSession) : Login
        data object BadCredentials : Login
        data class Error(val message: String) : Login
    }

    /** Обычный вход Matrix: POST /_matrix/client/v3/login (m.login.password). */
    private fun login(homeServer: String, userId: String, password: String): Login {
        val body = JSONObject().apply {
            put("type", "m.login.password")
            put("identifier", JSONObject().put("type", "m.id.user").put("user", userId))
            put("password", password)
            put("initial_device_display_name", "СИМУРАН (конференция)")
        }.toString()

        val request = Request.Builder()
            .url("${homeServer.trimEnd('/')}/_matrix/client/v3/login")
            .post(body.toRequestBody(JSON))
            .build()

        try {
            http.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // 403 или M_FORBIDDEN — сервер не принял пароль.
                    val errcode = runCatching { JSONObject(raw).optString("errcode") }.getOrDefault("")
                    return if (errcode == "M_FORBIDDEN" || resp.code == 403) {
                        Login.BadCredentials
                    } else {
                        // Сервер ответил, но не отдал сессию.
                        Login.Error("Сервер ответил HTTP ${resp.code}")
                    }
                }

                val json = JSONObject(raw)
                return Login.Ok(
                    ElementCallSession(
                        userId = json.getString("user_id"),
                        deviceId = json.getString("device_id"),
                        accessToken = json.getString("access_token"),
                    )
                )
            }
        } catch (e: Exception) {
            return Login.Error("Нет связи с сервером: ${e.message ?: "ошибка сети"}")
        }
    }

    /**
     * Живой ли токен: GET /_matrix/client/v3/account/whoami; возвращает user_id или null.
     * Ошибку сети ([IOException]) не глотает: она не говорит, что токен мёртв.
     */
    internal fun whoAmI(homeServer: String, token: String): String? {
        return try {
            http.newCall(
                Request.Builder()
                    .url("${homeServer.trimEnd('/')}/_matrix/client/v3/account/whoami")
                    .header("Authorization", "Bearer $token")
                    .build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) return null
                JSONObject(resp.body?.string().orEmpty()).optString("user_id").takeIf { it.isNotBlank() }
            }
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
