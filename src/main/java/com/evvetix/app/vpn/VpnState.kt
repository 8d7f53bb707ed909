package com.evvetix.app.vpn

/**
 * Published tunnel state.
 */
data class VpnState(
    val phase: VpnPhase = VpnPhase.DISCONNECTED,
    val error: String? = null,
    /** Wall-clock epoch millis when the tunnel came up, or null when down. */
    val connectedSince: Long? = null,
    val bytesIn: Long = 0,
    val bytesOut: Long = 0,
)
