/*
 * Stand-in for the SDK's network layer: one Moshi and one OkHttp client, MatrixHttp (a JSON call on
 * the client-server API with the session's token), the conversion of HTTP errors into Failure and
 * the GlobalErrorReceiver that hears of a revoked token.
 */
package org.gallarel.android.sdk.internal.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.gallarel.android.sdk.api.failure.Failure
import org.gallarel.android.sdk.api.failure.MatrixError
import org.gallarel.android.sdk.internal.network.parsing.ForceToBooleanJsonAdapter
import retrofit2.HttpException

internal val moshi: Moshi = Moshi.Builder().add(ForceToBooleanJsonAdapter).add(KotlinJsonAdapterFactory()).build()
internal val jsonDictAdapter = moshi.adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

/** Read timeout above the 30 s long poll of /sync. */
internal val okHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

fun interface GlobalErrorReceiver {
    fun handleGlobalError(error: MatrixError)
}

/** Calls on the client-server API of [baseUrl]; [path] is relative to /_matrix/, e.g. "client/v3/sync". */
internal class MatrixHttp(
    val baseUrl: String,
    val accessToken: String? = null,
    private val globalErrorReceiver: GlobalErrorReceiver? = null,
) {
    fun request(path: String) = Request.Builder().url("${baseUrl.trimEnd('/')}/_matrix/$path")
        .apply { accessToken?.let { header("Authorization", "Bearer $it") } }

    /** Blocking JSON call: the reply's JSON object, or a thrown [Failure]. */
    fun call(method: String, path: String, body: Any? = null): Map<String, Any?> {
        val json = body?.let { moshi.adapter(Any::class.java).toJson(it).toRequestBody(JSON) }
            ?: if (method == "GET") null else "{}".toRequestBody(JSON)
        return execute(request(path).method(method, json).build()) { jsonDictAdapter.fromJson(it.body!!.string()) ?: emptyMap() }
    }

    suspend fun send(method: String, path: String, body: Any? = null) = withContext(Dispatchers.IO) { call(method, path, body) }

    fun <T> execute(request: Request, read: (Response) -> T): T {
        val response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: IOException) {
            throw Failure.NetworkConnection(e)
        }
        return response.use {
            if (!it.isSuccessful) throw toFailure(it.code, it.body?.string().orEmpty(), globalErrorReceiver)
            read(it)
        }
    }

    companion object {
        val JSON = "application/json".toMediaType()
        fun upload(bytes: ByteArray, mimeType: String?): RequestBody = bytes.toRequestBody((mimeType ?: "application/octet-stream").toMediaType())
    }
}

/** A Matrix error body becomes ServerError, anything else OtherServerError; a revoked token is told to [receiver]. */
internal fun toFailure(httpCode: Int, body: String, receiver: GlobalErrorReceiver?): Failure {
    val error = runCatching { moshi.adapter(MatrixError::class.java).fromJson(body) }.getOrNull()
        ?: return Failure.OtherServerError(body, httpCode)
    if (error.code == MatrixError.M_UNKNOWN_TOKEN) receiver?.handleGlobalError(error)
    return Failure.ServerError(error, httpCode)
}

internal fun HttpException.toFailure(globalErrorReceiver: GlobalErrorReceiver): Failure =
    toFailure(code(), response()?.errorBody()?.string().orEmpty(), globalErrorReceiver)
