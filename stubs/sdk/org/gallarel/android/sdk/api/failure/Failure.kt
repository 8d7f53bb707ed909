/*
 * Stand-in for the SDK's failures: Failure (what every call throws), MatrixError (the server's error
 * body, read by the first-commit MatrixErrorJsonAdapter) and the retry helpers the tasks use.
 */
package org.gallarel.android.sdk.api.failure

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.IOException
import org.gallarel.android.sdk.api.session.uia.InteractiveAuthenticationFlow

/**
 * This stub has only four kinds of Failure; the SDK's Failure has more, such as Cancelled, so a
 * when over Failure that is exhaustive here need not be exhaustive against the SDK.
 */
sealed class Failure(cause: Throwable? = null, message: String? = cause?.message) : Throwable(message, cause) {
    data class Unknown(val throwable: Throwable? = null) : Failure(throwable)
    data class NetworkConnection(val ioException: IOException? = null) : Failure(ioException, "Нет соединения с сервером")
    data class ServerError(val error: MatrixError, val httpCode: Int) : Failure(message = error.message)
    data class OtherServerError(val errorBody: String, val httpCode: Int) : Failure(message = "HTTP $httpCode")
}

@JsonClass(generateAdapter = true)
data class MatrixError(
    @Json(name = "errcode") val code: String,
    @Json(name = "error") val message: String,
    @Json(name = "consent_uri") val consentUri: String? = null,
    @Json(name = "limit_type") val limitType: String? = null,
    @Json(name = "admin_contact") val adminUri: String? = null,
    @Json(name = "retry_after_ms") val retryAfterMillis: Long? = null,
    @Json(name = "soft_logout") val isSoftLogout: Boolean? = null,
    @Json(name = "lookup_pepper") val newLookupPepper: String? = null,
    @Json(name = "session") val session: String? = null,
    @Json(name = "completed") val completedStages: List<String>? = null,
    @Json(name = "flows") val flows: List<InteractiveAuthenticationFlow>? = null,
    @Json(name = "params") val params: Map<String, Any?>? = null,
) {
    companion object {
        const val M_NOT_FOUND = "M_NOT_FOUND"
        const val M_LIMIT_EXCEEDED = "M_LIMIT_EXCEEDED"
        const val M_UNKNOWN_TOKEN = "M_UNKNOWN_TOKEN"
    }
}

fun Throwable.isLimitExceededError() = this is Failure.ServerError && httpCode == 429 && error.code == MatrixError.M_LIMIT_EXCEEDED

/** The wait the server asked for (plus a small margin), or [defaultValue]. */
fun Throwable.getRetryDelay(defaultValue: Long): Long =
    (this as? Failure.ServerError)?.error?.retryAfterMillis?.plus(100L) ?: defaultValue

fun Throwable.shouldBeRetried() = this is Failure.NetworkConnection || this is IOException || isLimitExceededError()
