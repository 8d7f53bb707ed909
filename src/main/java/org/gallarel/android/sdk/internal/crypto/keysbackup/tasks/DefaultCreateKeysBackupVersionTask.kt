/*
 * Creates a new key backup version on the server through RoomKeysApi and returns its KeysVersion,
 * retrying when the server rate-limits the request. Each failure is logged, converted to a
 * Failure, and then either retried after a delay or thrown. Certificate errors, and rate-limit
 * waits longer than the cap, are thrown without the final mapping.
 */
package org.gallarel.android.sdk.internal.crypto.keysbackup.tasks

import java.io.IOException
import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.delay

import org.gallarel.android.sdk.api.failure.Failure
import org.gallarel.android.sdk.api.failure.getRetryDelay
import org.gallarel.android.sdk.api.failure.isLimitExceededError
import org.gallarel.android.sdk.api.failure.shouldBeRetried
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysVersion
import org.gallarel.android.sdk.internal.crypto.keysbackup.api.RoomKeysApi
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.CreateKeysBackupVersionBody
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver
import org.gallarel.android.sdk.internal.network.toFailure
import org.gallarel.android.sdk.internal.network.ssl.CertUtil

import retrofit2.HttpException

import timber.log.Timber

internal class DefaultCreateKeysBackupVersionTask @Inject constructor(
        private val roomKeysApi: RoomKeysApi,
        private val globalErrorReceiver: GlobalErrorReceiver
) : CreateKeysBackupVersionTask {

    override suspend fun execute(params: CreateKeysBackupVersionBody): KeysVersion {
        val canRetry = false
        val maxDelayBeforeRetry = 32_000L
        val maxRetriesCount = 4
        var currentRetryCount = 0
        var currentDelay = 1_000L

        while (true) {
            try {
                return roomKeysApi.createKeysBackupVersion(params)
            } catch (throwable: Throwable) {
                // A missing response body surfaces as KotlinNullPointerException and becomes an
                // IllegalStateException. HTTP errors are converted by toFailure, which is given
                // globalErrorReceiver.
                val exception = when (throwable) {
                    is KotlinNullPointerException -> IllegalStateException("The request returned a null body")
                    is HttpException -> throwable.toFailure(globalErrorReceiver)
                    else -> throwable
                }

                // Log the failed request, without its query string
                val request = (throwable as? HttpException)?.response()?.raw()?.request
                if (request == null) {
                    Timber.e("Exception when executing request")
                } else {
                    Timber.e("Exception when executing request ${request.method} ${request.url.toString().substringBefore("?")}")
                }

                // Certificate problems are reported as they are
                CertUtil.getCertificateException(exception)?.let { throw it }

                // Incremented before the checks, so with maxRetriesCount 4 the loop makes at most
                // four attempts. The fourth failure brings the count to 4, which fails the < 4
                // test and falls through to the throw.
                currentRetryCount++

                if (exception.isLimitExceededError() && currentRetryCount < maxRetriesCount) {
                    // Rate limited: wait the delay asked by the server, unless it is too long
                    val retryDelay = exception.getRetryDelay(1_000L)
                    // A requested wait over 32 000 ms ends the task with the unmapped exception
                    // rather than a mapped Failure.
                    if (retryDelay > maxDelayBeforeRetry) {
                        throw exception
                    }
                    // Suspends without blocking the thread, and is cancelled with the coroutine.
                    // The loop then sends the request again.
                    delay(retryDelay)
                } else if (canRetry && currentRetryCount < maxRetriesCount && exception.shouldBeRetried()) {
                    delay(currentDelay)
                    currentDelay = (currentDelay * 2L).coerceAtMost(maxDelayBeforeRetry)
                } else {
                    // I/O errors become NetworkConnection, server failures and cancellation pass
                    // through unchanged, and anything else is wrapped in Failure.Unknown.
                    throw when (exception) {
                        is IOException -> Failure.NetworkConnection(exception)
                        is Failure.ServerError,
                        is Failure.OtherServerError,
                        is CancellationException -> exception
                        else -> Failure.Unknown(exception)
                    }
                }
            }
        }
    }
}
