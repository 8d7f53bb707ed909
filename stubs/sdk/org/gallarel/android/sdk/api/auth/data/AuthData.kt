/* Stand-in for the SDK's auth data: the homeserver to talk to, the credentials a login returns and the session's parameters. */
package org.gallarel.android.sdk.api.auth.data

import com.squareup.moshi.Json

data class HomeServerConnectionConfig(val homeServerUri: String) {
    class Builder {
        private var uri = ""
        fun withHomeServerUri(hsUri: String) = apply { uri = hsUri.trimEnd('/') }
        fun build() = HomeServerConnectionConfig(uri)
    }
}

/** What /login and /register return; [homeServerUrl] is the base URL the session talks to. */
data class Credentials(
    @Json(name = "user_id") val userId: String,
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "device_id") val deviceId: String?,
    @Json(name = "home_server_url") val homeServerUrl: String? = null,
)

data class SessionParams(val homeServerUrlBase: String)
