/*
 * Probes a Matrix homeserver over HTTP and condenses the replies into a ServerInfo. probe makes
 * three blocking requests in order: client versions, login flows, then an empty registration POST,
 * and it builds the result only after all three have answered. The first two must return 2xx or
 * the probe throws. The third is classified into a RegistrationSupport value plus an optional
 * Russian note for the user. All requests share one OkHttpClient and go through execute, which
 * reads the whole body and closes the response.
 */
package com.evvetix.app

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Plain network probing of a homeserver's version, login and registration
 * capabilities. All functions block; call from IO dispatchers.
 */
object ServerProbe {

    // Registration stages the app knows how to complete.
    private val supportedStages = setOf(
        "m.login.dummy",
        "m.login.email.identity",
        "m.login.terms"             // terms-of-service acceptance
    )

    /**
     * Connect and read limits apply per phase, while callTimeout caps the whole request at 30
     * seconds, redirects included.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    fun probe(baseUrl: String): ServerInfo {
        val versions = get("$baseUrl/_matrix/client/versions")
        if (versions.code !in 200..299) {
            throw IllegalStateException(
                "Сервер не отвечает по адресу $baseUrl (HTTP ${versions.code}). " +
                    "Проверьте домен и подключение к сети."
            )
        }
        // A non-JSON body, or a missing or blank server_version, gives a null version rather than
        // an error.
        val version = runCatching {
            JSONObject(versions.body).optString("server_version")
        }.getOrNull()?.takeIf { it.isNotBlank() }

        val login = get("$baseUrl/_matrix/client/v3/login")
        if (login.code !in 200..299) {
            throw IllegalStateException("Сервер не отдал способы входа (HTTP ${login.code}).")
        }
        // Any JSON parse failure counts as no password login instead of aborting the probe.
        val passwordLogin = runCatching {
            val flows = JSONObject(login.body).optJSONArray("flows")
            flows != null && (0 until flows.length()).any {
                flows.getJSONObject(it).optString("type") == "m.login.password"
            }
        }.getOrDefault(false)

        // An empty registration request returns the server's registration flows.
        val reg = postJson("$baseUrl/_matrix/client/v3/register", "{}")
        // A 401 is the usual interactive-auth reply and carries the flows, so it is handled like
        // 200. Any other status means registration is disabled.
        val (registration, note) = when {
            reg.code == 200 || reg.code == 401 -> {
                // An unparseable body becomes no flows, which is reported as Disabled.
                val flows = runCatching { parseFlows(reg.body) }.getOrDefault(emptyList())
                // Only flows made entirely of supported stages are usable.
                val usable = flows.filter { flow -> flow.all { it in supportedStages } }
                // Prefer a usable flow that needs no email verification.
                val chosen = usable.firstOrNull { "m.login.email.identity" !in it } ?: usable.firstOrNull()
                // Example: flows [[email.identity, terms], [dummy]] are both usable, and [dummy]
                // is chosen because it has no email stage, giving Open. With only
                // [[email.identity, terms]], the result is Email with that flow.
                when {
                    flows.isEmpty() ->
                        RegistrationSupport.Disabled to
                            "Сервер не предложил ни одного способа регистрации."
                    // The note lists every distinct stage across all flows, including supported
                    // ones, so the user sees the full set of requirements.
                    chosen == null ->
                        // No flow can be completed by the app.
                        RegistrationSupport.RequiresVerification to
                            humanizeStages(flows.flatten().distinct())
                    "m.login.email.identity" in chosen ->
                        RegistrationSupport.Email(chosen) to null
                    else ->
                        RegistrationSupport.Open to null
                }
            }
            else -> {
                val error = runCatching {
                    JSONObject(reg.body).optString("error")
                }.getOrNull()?.takeIf { it.isNotBlank() }
                // The server's error text is preferred, and the bare HTTP status is used when none
                // is given.
                RegistrationSupport.Disabled to (error ?: "HTTP ${reg.code}")
            }
        }

        return ServerInfo(baseUrl, version, passwordLogin, registration, note)
    }

    /**
     * Extract registration stage flows, e.g.
     * { "flows": [ { "stages": ["m.login.email.identity", "m.login.terms"] } ] }.
     */
    private fun parseFlows(body: String): List<List<String>> {
        // A body without "flows" yields an empty list. A flow without "stages" becomes an empty
        // stage list, which passes the all-supported filter and counts as open registration.
        val flows = JSONObject(body).optJSONArray("flows") ?: return emptyList()
        return (0 until flows.length()).map { i ->
            val stages = flows.getJSONObject(i).optJSONArray("stages")
            if (stages == null) emptyList()
            else (0 until stages.length()).map { stages.getString(it) }
        }
    }

    /**
     * Stage ids without a translation are shown unchanged.
     */
    private fun humanizeStages(stages: List<String>): String =
        stages.joinToString(", ") { stage ->
            when (stage) {
                "m.login.msisdn" -> "подтверждение телефона"
                "org.gallarel.registration_token" -> "токен регистрации"
                "m.login.recaptcha" -> "reCAPTCHA"
                "m.login.terms" -> "принятие условий использования"
                "m.login.email.identity" -> "подтверждение email"
                "m.login.registration_token" -> "токен регистрации"
                else -> stage
            }
        }

    private fun get(url: String): HttpResponse {
        val request = Request.Builder().url(url).get().build()
        return execute(request)
    }

    private fun postJson(url: String, json: String): HttpResponse {
        val request = Request.Builder()
            .url(url)
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        return execute(request)
    }

    /**
     * Any exception from the call or body read, including timeouts, is rethrown as
     * IllegalStateException with a user-facing message. A response with no body becomes an empty
     * string.
     */
    private fun execute(request: Request): HttpResponse = try {
        client.newCall(request).execute().use { response ->
            HttpResponse(response.code, response.body?.string().orEmpty())
        }
    } catch (e: Exception) {
        // Network-layer failure.
        throw IllegalStateException(
            "Не удалось подключиться к серверу: ${e.message ?: e.javaClass.simpleName}"
        )
    }

    /**
     * The body is fully read before the response closes, so callers can use it after the
     * connection is released.
     */
    private class HttpResponse(val code: Int, val body: String)
}
