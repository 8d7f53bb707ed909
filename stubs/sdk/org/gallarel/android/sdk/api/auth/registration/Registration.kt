/*
 * Stand-in for the SDK's registration: RegistrationWizard walks POST /register through the
 * user-interactive auth stages (dummy, terms, email), RegistrationFlowResponse is the server's 401
 * reply (read by the first-commit adapter), and RegistrationResult/FlowResult/Stage tell the caller
 * what is left.
 */
package org.gallarel.android.sdk.api.auth.registration

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.UUID
import kotlinx.coroutines.delay
import org.gallarel.android.sdk.api.auth.AuthenticationService
import org.gallarel.android.sdk.api.failure.Failure
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.uia.InteractiveAuthenticationFlow
import org.gallarel.android.sdk.internal.network.MatrixHttp
import org.gallarel.android.sdk.internal.network.moshi

/**
 * RegistrationWizard keeps the createAccount parameters and the server's session id between calls,
 * so createAccount must come first and every stage method resends them in one POST /register with
 * an auth block added. A 401 that carries flows becomes a FlowResponse listing the missing stages,
 * and a success hands the reply to AuthenticationService.createSession. The email stage first asks
 * for a token with a client secret fixed for the wizard's lifetime and a send_attempt that rises
 * by one per request, then keeps the returned sid for the auth block.
 */
@JsonClass(generateAdapter = true)
data class RegistrationFlowResponse(
    @Json(name = "flows") val flows: List<InteractiveAuthenticationFlow>? = null,
    @Json(name = "completed") val completedStages: List<String>? = null,
    @Json(name = "session") val session: String? = null,
    @Json(name = "params") val params: Map<String, Any?>? = null,
)

sealed class RegistrationResult {
    data class Success(val session: Session) : RegistrationResult()
    data class FlowResponse(val flowResult: FlowResult) : RegistrationResult()
}

data class FlowResult(val missingStages: List<Stage>)

sealed class Stage {
    data object ReCaptcha : Stage()
    data object Email : Stage()
    data object Msisdn : Stage()
    data object Dummy : Stage()
    data object Terms : Stage()
    data class Other(val type: String) : Stage()
}

sealed class RegisterThreePid {
    data class Email(val email: String) : RegisterThreePid()
}

class RegistrationWizard internal constructor(private val auth: AuthenticationService, private val http: MatrixHttp) {
    private var params = mapOf<String, Any?>()
    private var uiaSession: String? = null
    private val clientSecret = UUID.randomUUID().toString()
    private var sendAttempt = 0
    private var email: String? = null
    private var sid: String? = null

    suspend fun createAccount(userName: String?, password: String?, initialDeviceDisplayName: String?): RegistrationResult {
        params = mapOf("username" to userName, "password" to password, "initial_device_display_name" to initialDeviceDisplayName)
        return register(null)
    }

    suspend fun dummy() = register(mapOf("type" to LOGIN_DUMMY))

    suspend fun acceptTerms() = register(mapOf("type" to LOGIN_TERMS))

    /** Asks the server to mail a validation link, then tries the email stage (a 401 until the link is opened). */
    suspend fun addThreePid(threePid: RegisterThreePid): RegistrationResult {
        email = (threePid as RegisterThreePid.Email).email
        sendAttempt = 0
        sendAgainThreePid()
        return register(emailAuth())
    }

    suspend fun sendAgainThreePid() {
        val reply = http.send("POST", "client/v3/register/email/requestToken",
            mapOf("client_secret" to clientSecret, "email" to email, "send_attempt" to ++sendAttempt))
        sid = reply["sid"] as? String
    }

    suspend fun checkIfEmailHasBeenValidated(delayMillis: Long): RegistrationResult {
        delay(delayMillis)
        return register(emailAuth())
    }

    private fun emailAuth() = mapOf("type" to LOGIN_EMAIL, "threepid_creds" to mapOf("sid" to sid, "client_secret" to clientSecret))

    /**
     * One POST /register. A 401 that carries the flows is the next step, unless the stage just
     * tried is not in "completed": then the stage failed (an email not yet validated) and the
     * error is thrown.
     */
    private suspend fun register(stageAuth: Map<String, Any?>?): RegistrationResult {
        val body = params + listOfNotNull(stageAuth?.let { "auth" to it + ("session" to uiaSession) })
        val reply = try {
            http.send("POST", "client/v3/register", body)
        } catch (f: Failure) {
            val raw = (f as? Failure.OtherServerError)?.errorBody ?: (f as? Failure.ServerError)?.error?.let { moshi.adapter(Any::class.java).toJson(it) }
            val flows = if (f.httpCode() == 401 && raw != null) runCatching { moshi.adapter(RegistrationFlowResponse::class.java).fromJson(raw) }.getOrNull() else null
            val completed = flows?.completedStages.orEmpty()
            if (flows?.flows == null || (stageAuth != null && stageAuth["type"] as String !in completed)) throw f
            uiaSession = flows.session ?: uiaSession
            return RegistrationResult.FlowResponse(flowResult(flows.flows, completed))
        }
        return RegistrationResult.Success(auth.createSession(reply))
    }

    /** Missing stages of the flow that fits what is completed, preferring one without email. */
    private fun flowResult(flows: List<InteractiveAuthenticationFlow>, completed: List<String>): FlowResult {
        val fitting = flows.map { it.stages.orEmpty() }.filter { it.containsAll(completed) }
        val chosen = fitting.firstOrNull { LOGIN_EMAIL !in it } ?: fitting.firstOrNull().orEmpty()
        return FlowResult((chosen - completed.toSet()).map(::toStage))
    }

    private fun toStage(type: String): Stage = when (type) {
        LOGIN_DUMMY -> Stage.Dummy
        LOGIN_TERMS -> Stage.Terms
        LOGIN_EMAIL -> Stage.Email
        "m.login.recaptcha" -> Stage.ReCaptcha
        "m.login.msisdn" -> Stage.Msisdn
        else -> Stage.Other(type)
    }

    private fun Failure.httpCode() = (this as? Failure.ServerError)?.httpCode ?: (this as? Failure.OtherServerError)?.httpCode

    private companion object {
        const val LOGIN_DUMMY = "m.login.dummy"
        const val LOGIN_TERMS = "m.login.terms"
        const val LOGIN_EMAIL = "m.login.email.identity"
    }
}
