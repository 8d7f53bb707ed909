/*
 * Stand-in for the Matrix SDK's entry point: Matrix, its MatrixConfiguration (same 17 parameters in
 * the same order) and SyncConfig. Matrix keeps the configuration and hands out the authentication
 * service; everything else hangs off the Session it creates.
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
    val applicationFlavor: String = "Default-application-flavor",
    val cryptoConfig: MXCryptoConfig = MXCryptoConfig(),
    val integrationUIUrl: String = "",
    val integrationRestUrl: String = "",
    val integrationWidgetUrls: List<String> = emptyList(),
    val clientPermalinkBaseUrl: String? = null,
    val proxy: Proxy? = null,
    val connectionSpec: ConnectionSpec = ConnectionSpec.RESTRICTED_TLS,
    val supportsCallTransfer: Boolean = true,
    val matrixItemDisplayNameFallbackProvider: MatrixItemDisplayNameFallbackProvider? = null,
    val roomDisplayNameFallbackProvider: RoomDisplayNameFallbackProvider,
    val threadMessagesEnabledDefault: Boolean = false,
    val networkInterceptors: List<Interceptor> = emptyList(),
    val syncConfig: SyncConfig = SyncConfig(),
    val metricPlugins: List<MetricPlugin> = emptyList(),
    val cryptoAnalyticsPlugin: Any? = null,
    val customEventTypesProvider: CustomEventTypesProvider? = null,
)

/** [longPollTimeout] is the server-side wait of each incremental /sync, in milliseconds. */
data class SyncConfig(val longPollTimeout: Long = 30_000L)
