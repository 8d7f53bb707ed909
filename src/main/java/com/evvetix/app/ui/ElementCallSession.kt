/*
 * Holds the Matrix user ID, device ID and access token for the Element Call widget, and turns them
 * into JSON in two ways. The auth-store form uses snake_case keys plus a passwordless flag. The
 * stored form uses camelCase keys and is the only one that fromStored reads back. The homeserver
 * URL is kept only in memory, for the web engine of the guest/stored-credentials screen.
 */
package com.evvetix.app.ui

import org.json.JSONObject

/**
 * Matrix session credentials handed to the Element Call widget, with JSON
 * forms for its auth store and for our own persistence.
 */
data class ElementCallSession(
    val userId: String,
    val deviceId: String,
    val accessToken: String,
    val matrixHomeserverUrl: String? = null,
) {
    val matrixAccessToken get() = accessToken

    /** Auth-store form: snake_case keys, marked as not passwordless. */
    fun asAuthStore(): String =
        JSONObject()
            .put("user_id", userId)
            .put("device_id", deviceId)
            .put("access_token", accessToken)
            .put("passwordlessUser", false)
            .toString()

    /** Compact form for persistence; read back by [fromStored]. */
    fun asStored(): String =
        JSONObject()
            .put("userId", userId)
            .put("deviceId", deviceId)
            .put("accessToken", accessToken)
            .toString()

    companion object {
        // Returns null when raw is null, or when parsing throws, for example on malformed JSON or
        // a missing key, so a bad saved value reads as no session.
        fun fromStored(raw: String?): ElementCallSession? {
            if (raw == null) return null
            return runCatching {
                val o = JSONObject(raw)
                ElementCallSession(
                    o.getString("userId"),
                    o.getString("deviceId"),
                    o.getString("accessToken"),
                )
            }.getOrNull()
        }
    }
}
