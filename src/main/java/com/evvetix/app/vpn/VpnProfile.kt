/*
 * Converts between hysteria2 share links and connection fields. parse trims the link, checks the
 * scheme prefix and lets java.net.URI split it. It then derives host, password, port, label, sni
 * and obfs settings with fallbacks, throwing IllegalArgumentException on incomplete links. build
 * encodes edited fields back into a link that parse accepts.
 */
package com.evvetix.app.vpn

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A single connection profile, parsed from a `hysteria2://` share link.
 *
 * Keeps both the Hysteria2 auth password and the optional salamander obfs password.
 */
data class VpnProfile(
    /** Original share link. */
    val uri: String,
    /** Human readable name (the link fragment / `#label`). */
    val label: String,
    val host: String,
    val port: Int,
    /** Hysteria2 auth password (URI userinfo). */
    val password: String,
    /** TLS SNI; falls back to [host]. */
    val sni: String,
    /** Salamander obfuscation password (`obfs-password`). */
    val obfsPassword: String?,
) {
    val server: String get() = "$host:$port"

    companion object {
        private const val DEFAULT_PORT = 443

        private val PREFIXES = listOf("hysteria2://", "hy2://")

        /**
         * Parses a `hysteria2://` / `hy2://` share link into a [VpnProfile].
         * Throws [IllegalArgumentException] with a human readable message on bad input.
         */
        fun parse(raw: String): VpnProfile {
            val uri = raw.trim()
            require(uri.isNotEmpty()) { "Пустая ссылка" }
            require(PREFIXES.any { uri.startsWith(it, ignoreCase = true) }) {
                "Ссылка должна начинаться с hysteria2://"
            }

            val parsed = try {
                URI(uri)
            } catch (e: Exception) {
                throw IllegalArgumentException("Некорректная ссылка: ${e.message}")
            }

            // java.net.URI leaves host null when it cannot read the authority as host and port,
            // which lands in this error.
            val host = parsed.host?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("В ссылке нет адреса сервера")
            // The userinfo is taken still escaped and decoded only when the profile is built. A
            // plus sign is literal there, not a space, so it is escaped before decoding.
            val password = parsed.rawUserInfo
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("В ссылке нет пароля")

            val query = parseQuery(parsed.rawQuery)

            val obfsType = query["obfs"]?.lowercase()
            if (obfsType != null && obfsType != "salamander") {
                throw IllegalArgumentException("Поддерживается только обфускация salamander")
            }
            // An obfs-password given without obfs is still kept.
            val obfsPassword = query["obfs-password"]?.takeIf { it.isNotEmpty() }
            if (obfsType == "salamander" && obfsPassword == null) {
                throw IllegalArgumentException("В ссылке нет obfs-password")
            }

            // URI reports -1 when the link has no port, so such a link gets 443.
            val port = if (parsed.port in 1..65535) parsed.port else DEFAULT_PORT
            // The fragment is decoded, and an empty or blank result falls back to host.
            val label = (parsed.rawFragment ?: "")
                .let { decode(it) }
                .takeIf { it.isNotBlank() }
                ?: host

            return VpnProfile(
                uri = uri,
                label = label,
                host = host,
                port = port,
                password = decode(password.replace("+", "%2B")),
                sni = query["sni"]?.takeIf { it.isNotBlank() } ?: host,
                obfsPassword = obfsPassword,
            )
        }

        /** Builds a share link from editable fields. */
        fun build(
            host: String,
            port: Int,
            password: String,
            sni: String,
            obfsPassword: String?,
            label: String = "ОРБИТА",
        ): String = buildString {
            append("hysteria2://")
            // In the userinfo a space must be %20, since parse reads a plus sign as itself.
            append(URLEncoder.encode(password, "UTF-8").replace("+", "%20"))
            // Host and port go in unencoded. URLEncoder writes spaces as plus signs, which decode
            // turns back into spaces in the query and the label.
            append("@").append(host).append(":").append(port).append("/")
            append("?sni=").append(URLEncoder.encode(sni, "UTF-8"))
            if (!obfsPassword.isNullOrEmpty()) {
                append("&obfs=salamander&obfs-password=")
                append(URLEncoder.encode(obfsPassword, "UTF-8"))
            }
            append("#").append(URLEncoder.encode(label, "UTF-8"))
        }

        private fun parseQuery(raw: String?): Map<String, String> {
            if (raw.isNullOrBlank()) return emptyMap()
            return buildMap {
                raw.split('&').forEach { pair ->
                    if (pair.isBlank()) return@forEach
                    // Keys are lowercased, and a later duplicate overwrites an earlier one. A pair
                    // without '=' gets an empty key and an empty value.
                    val key = pair.substringBefore('=', "")
                    val value = pair.substringAfter('=', "")
                    put(key.lowercase(), decode(value))
                }
            }
        }

        /**
         * Malformed escapes, such as a lone percent sign, make URLDecoder throw, and the raw text
         * is returned instead.
         */
        private fun decode(value: String): String =
            runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
    }
}
