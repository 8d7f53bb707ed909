package com.evvetix.app

/**
 * Result of probing a Matrix homeserver, built by [ServerProbe].
 */
data class ServerInfo(
    val baseUrl: String,
    val version: String?,
    /** m.login.password is advertised by GET /login. */
    val passwordLogin: Boolean,
    val registration: RegistrationSupport,
    /** Human-readable explanation for blocked paths (Russian, for the user). */
    val registrationNote: String?
)
