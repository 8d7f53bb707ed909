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

/** How a new account can be registered on the server, as [ServerProbe] classifies it. */
sealed interface RegistrationSupport {
    data object Open : RegistrationSupport
    /** Usable only with email confirmation; [flow] is the chosen list of stages. */
    data class Email(val flow: List<String>) : RegistrationSupport
    /** Every flow needs a stage the app can't complete (see ServerInfo.registrationNote). */
    data object RequiresVerification : RegistrationSupport
    data object Disabled : RegistrationSupport
}
