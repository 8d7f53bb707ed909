/*
 * Renders a small pill that shows the current VPN connection phase, read from the shared state
 * flow in VpnController. Each phase maps to one tint and one label, and the same tint colors both
 * the icon and the text. Taps are passed straight to the caller's onClick.
 */
package com.evvetix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evvetix.app.vpn.VpnController
import com.evvetix.app.vpn.VpnPhase

/**
 * Small, clickable status chip for the VPN connection.
 *
 * Shows a shield icon and a "VPN" label, both tinted by the current connection
 * phase; the label becomes "VPN…" while connecting and "VPN!" on error.
 */
@Composable
fun VpnStatusChip(onClick: () -> Unit) {
    // collectAsStateWithLifecycle only gathers updates while the host lifecycle is at least
    // STARTED, and each new state recomposes the chip.
    val state by VpnController.state.collectAsStateWithLifecycle()
    // Both when blocks have no else branch, so a new VpnPhase value will not compile until it is
    // mapped here. CONNECTING uses a fixed colour rather than a theme colour.
    val tint = when (state.phase) {
        VpnPhase.CONNECTED     -> MaterialTheme.colorScheme.primary
        VpnPhase.CONNECTING    -> Color(0xFFB26A00)
        VpnPhase.ERROR         -> MaterialTheme.colorScheme.error
        VpnPhase.DISCONNECTED  -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    val label = when (state.phase) {
        VpnPhase.CONNECTED    -> "VPN"
        VpnPhase.CONNECTING   -> "VPN…"
        VpnPhase.ERROR        -> "VPN!"
        VpnPhase.DISCONNECTED -> "VPN"
    }

    // padding comes before clickable, so the 4dp outer margin is not part of the touch area.
    // CircleShape rounds the corners by 50 percent, which gives a full pill at any height.
    Surface(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative, so screen readers rely on
            // the text label.
            Icon(
                imageVector = Icons.Filled.Shield,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = tint,
            )
            Spacer(Modifier.width(5.dp))
            Text(
                text = label,
                color = tint,
                fontSize = 11.sp,
            )
        }
    }
}
