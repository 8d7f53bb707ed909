/*
 * Stand-in for the Matrix SDK's entry point. Matrix is built with the app's MatrixConfiguration
 * (of which the sessions use the room name fallbacks, the sync settings, the metric plugins and the
 * custom previewable event types) and hands out the authentication service, which signs in and
 * makes the Session everything else hangs off. SyncConfig holds the long-poll timeout of /sync.
 */
package org.gallarel.android.sdk.api

import android.content.Context
import java.net.Proxy
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import org.gallarel.android.sdk.api.auth.AuthenticationService
import org.gallarel.android.sdk.api.crypto.MXCryptoConfig
import org.gallarel.android.sdk.api.metrics.MetricPlugin
import org.gallarel.android.sdk.api.provider.CustomEventTypesProvider
import org.gallarel.android.sdk.api.provider.MatrixItemDisplayNameFallbackProvider
import org.gallarel.android.sdk.api.provider.RoomDisplayNameFallbackProvider

class Matrix(context: Context, matrixConfiguration: MatrixConfiguration) {
    private val authenticationService = AuthenticationService(context.applicationContext, matrixConfiguration)

    fun authenticationService(): AuthenticationService = authenticationService
}

data class MatrixConfiguration(
    val applicationFlavor: String,
    val cryptoConfig: MXCryptoConfig,
    val integrationUIUrl: String,
    val integrationRestUrl: String,
    val integrationWidgetUrls: List<String>,
    val clientPermalinkBaseUrl: String?,
    val proxy: Proxy?,
    val connectionSpec: ConnectionSpec,
    val supportsCallTransfer: Boolean,
    val matrixItemDisplayNameFallbackProvider: MatrixItemDisplayNameFallbackProvider?,
    val roomDisplayNameFallbackProvider: RoomDisplayNameFallbackProvider,
    val threadMessagesEnabledDefault: Boolean,
    val networkInterceptors: List<Interceptor>,
    val syncConfig: SyncConfig,
    val metricPlugins: List<MetricPlugin>,
    val cryptoAnalyticsPlugin: Any?,
    val customEventTypesProvider: CustomEventTypesProvider?,
)

/** [longPollTimeout] is the server-side wait of each incremental /sync, in milliseconds. */
data class SyncConfig(val longPollTimeout: Long = 30_000L)
