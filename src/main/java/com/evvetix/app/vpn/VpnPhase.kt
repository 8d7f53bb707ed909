/*
 * Lifecycle phases of the tunnel, published through VpnController's state.
 */
package com.evvetix.app.vpn

enum class VpnPhase { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
