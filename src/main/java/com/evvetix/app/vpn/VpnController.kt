/*
 * Keeps the tunnel state and the allowed-apps selection as read-only StateFlows for any collector,
 * while internal setters replace the state. Profile and allow-list calls go through
 * VpnConfigStore. Start, stop, and allow-list changes made while the tunnel is up or connecting go
 * to HysteriaVpnService.
 */
package com.evvetix.app.vpn

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Shared VPN state between [HysteriaVpnService] (producer) and the UI layer
 * (consumer).
 *
 * The profile and the allowed-apps selection are persisted through [VpnConfigStore].
 */
object VpnController {

    private val _state = MutableStateFlow(VpnState())
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * Stays empty until loadAllowedApps or setAllowedApps runs, even if a list is already stored.
     */
    private val _allowedApps = MutableStateFlow<Set<String>>(emptySet())
    val allowedApps: StateFlow<Set<String>> = _allowedApps.asStateFlow()

    /* ---------- persisted configuration ---------- */

    fun profile(context: Context): VpnProfile? = VpnConfigStore.loadProfile(context)

    fun saveProfile(context: Context, profile: VpnProfile) =
        VpnConfigStore.saveProfile(context, profile)

    fun clearProfile(context: Context) {
        stop(context)
        VpnConfigStore.clearProfile(context)
    }

    fun loadAllowedApps(context: Context) {
        _allowedApps.value = VpnConfigStore.loadAllowedApps(context)
    }

    fun setAllowedApps(context: Context, packages: Set<String>) {
        VpnConfigStore.saveAllowedApps(context, packages)
        _allowedApps.value = packages
        // If the tunnel is up or coming up, restart it so the new allow-list takes effect.
        if (_state.value.phase == VpnPhase.CONNECTED || _state.value.phase == VpnPhase.CONNECTING) {
            HysteriaVpnService.start(context)
        }
    }

    /* ---------- lifecycle ---------- */

    fun start(context: Context) = HysteriaVpnService.start(context)

    fun stop(context: Context) = HysteriaVpnService.stop(context)

    /* ---------- state updates ---------- */

    internal fun publish(state: VpnState) {
        _state.value = state
    }

    /**
     * Each setter builds a fresh VpnState, so any phase change resets both counters to 0 and
     * clears the error. Only this one stamps connectedSince with wall-clock millis.
     */
    internal fun setConnected() =
        publish(VpnState(phase = VpnPhase.CONNECTED, connectedSince = System.currentTimeMillis()))

    internal fun setConnecting() = publish(VpnState(phase = VpnPhase.CONNECTING))

    internal fun setError(message: String) =
        publish(VpnState(phase = VpnPhase.ERROR, error = message))

    /**
     * The default VpnState is DISCONNECTED, with no error, no connectedSince and zero counters.
     */
    internal fun setDisconnected() = publish(VpnState())

    /**
     * update makes the read-modify-write atomic against a concurrent publish. Counters apply only
     * while CONNECTED, so a report arriving after setDisconnected or setError leaves that state
     * unchanged.
     */
    internal fun updateTraffic(bytesIn: Long, bytesOut: Long) =
        _state.update { current ->
            if (current.phase == VpnPhase.CONNECTED) {
                current.copy(bytesIn = bytesIn, bytesOut = bytesOut)
            } else {
                current
            }
        }
}
