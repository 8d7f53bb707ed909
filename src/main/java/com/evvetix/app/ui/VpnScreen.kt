/*
 * The VPN screen: the Hysteria2 profile card (import by link or from a client.hy2 file, details,
 * delete after confirmation), the tunnel state published by VpnController with connect and
 * disconnect (system VPN consent first), and the way to the per-app routing screen.
 */
package com.evvetix.app.ui

import android.app.Activity
import android.net.VpnService
import android.text.format.DateFormat
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.evvetix.app.vpn.VpnController
import com.evvetix.app.vpn.VpnPhase
import com.evvetix.app.vpn.VpnProfile
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The VPN screen: the Hysteria2 profile card, the tunnel state with connect and disconnect, and
 * the way to the per-app routing screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VpnScreen(navController: NavController) {
    // Captured by the file-import coroutine and the button handlers below, so every VpnController
    // call on this screen gets this composition's context.
    val context = LocalContext.current
    // Tied to this composition, so an import still running when the screen leaves composition is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    // MutableStates shared with VpnScreenCardContent, which imports and deletes the profile.
    val profile = remember { mutableStateOf(VpnController.profile(context)) }
    // Text of the typed share link, kept here so it survives recompositions of the card that edits
    // it.
    val linkInput = remember { mutableStateOf("") }
    // True from the moment a picked file starts loading until its parse has succeeded or failed.
    val busy = remember { mutableStateOf(false) }
    // Import error shown under the profile card; a successful file import resets it to null.
    // Tunnel errors come separately through state.error.
    val error = remember { mutableStateOf<String?>(null) }
    // Shows the delete dialog at the bottom of this screen; each way out of that dialog sets it
    // back to false.
    val confirmDelete = remember { mutableStateOf(false) }
    // Tunnel phase, error, start time and byte counters, collected only while the screen's
    // lifecycle is at least started.
    val state by VpnController.state.collectAsStateWithLifecycle()

    // The file holds the share link; it is parsed and saved the same way as a typed link.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine is launched and cleared at its end, whatever the outcome.
        busy.value = true
        scope.launch {
            // Reading, parsing and saving share one runCatching, so any exception from them
            // becomes error text instead of escaping the coroutine.
            runCatching {
                val text = withContext(Dispatchers.IO) {
                    // Reads the whole document as text off the main thread; when the resolver
                    // gives no stream, the empty text still goes on to VpnProfile.parse.
                    context.contentResolver.openInputStream(uri)?.use { it.reader().readText() }.orEmpty()
                }
                // The profile is saved only after it has parsed; a save that throws leaves the old
                // profile on screen.
                VpnProfile.parse(text).also { VpnController.saveProfile(context, it) }
            }.onSuccess {
                // The shared state now holds the new profile, which also enables the connect
                // button below.
                profile.value = it
                error.value = null
            }.onFailure { error.value = it.message }
            // Runs after both onSuccess and onFailure, so a failed import does not leave busy
            // stuck at true.
            busy.value = false
        }
    }
    // Only RESULT_OK from the system consent screen starts the tunnel.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Any other result, such as backing out of the system dialog, leaves the tunnel off and
        // the connect button in place.
        if (it.resultCode == Activity.RESULT_OK) VpnController.start(context)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("VPN") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // Hands the shared states to VpnScreenCardContent and calls the value it returns
                // with this Card's column scope as receiver.
                VpnScreenCardContent(profile, linkInput, context, filePicker, busy, error, confirmDelete)(this)
            }
            // Only the import error appears here, between the two cards.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Подключение", style = MaterialTheme.typography.titleMedium)
                    // The when below has no else branch, so a new VpnPhase value needs its own
                    // label here before this compiles.
                    InfoRow(
                        label = "Состояние",
                        value = when (state.phase) {
                            VpnPhase.DISCONNECTED -> "Отключено"
                            VpnPhase.CONNECTING -> "Подключение…"
                            VpnPhase.CONNECTED -> "Подключено"
                            VpnPhase.ERROR -> "Ошибка"
                        },
                    )
                    // The tunnel's own error text, shown under the state whatever the phase.
                    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    state.connectedSince?.let {
                        // Shown whenever connectedSince is non-null; it is read as epoch
                        // milliseconds and formatted as a time of day in the device's 12- or
                        // 24-hour format.
                        InfoRow(label = "Подключено с", value = DateFormat.getTimeFormat(context).format(Date(it)))
                    }
                    if (state.phase == VpnPhase.CONNECTED) {
                        // Counters appear only in CONNECTED; formatShortFileSize turns, for
                        // example, 2500000 bytes into about 2.5 MB with the locale's unit names.
                        InfoRow(label = "Получено", value = Formatter.formatShortFileSize(context, state.bytesIn))
                        InfoRow(label = "Отправлено", value = Formatter.formatShortFileSize(context, state.bytesOut))
                    }
                    // A tunnel still connecting can be stopped as well.
                    if (state.phase == VpnPhase.CONNECTED || state.phase == VpnPhase.CONNECTING) {
                        // The button changes back to connect only once the published phase leaves
                        // CONNECTED and CONNECTING.
                        Button(onClick = { VpnController.stop(context) }) { Text("Отключить") }
                    } else {
                        // VpnService.prepare returns null once consent is held.
                        Button(
                            onClick = {
                                val intent = VpnService.prepare(context)
                                if (intent != null) consent.launch(intent) else VpnController.start(context)
                            },
                            enabled = profile.value != null,
                        ) { Text("Подключить") }
                    }
                }
            }

            // The route string has to match the destination registered for the per-app routing
            // screen in the navigation graph.
            OutlinedButton(onClick = { navController.navigate("vpn/apps") }, modifier = Modifier.fillMaxWidth()) {
                Text("Приложения через VPN")
            }
        }
    }

    // Placed after the Scaffold so it draws over it; confirming clears the stored profile and
    // nulls the shared state, which disables connecting, while cancelling or dismissing only
    // closes it.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Удалить профиль?") },
            text = { Text("VPN будет отключён, профиль удалён с устройства.") },
            confirmButton = {
                TextButton(onClick = {
                    VpnController.clearProfile(context)
                    profile.value = null
                    confirmDelete.value = false
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Отмена") } },
        )
    }
}

/** A label on the left and its value on the right, one line of the VPN cards. */
@Composable
internal fun InfoRow(label: String, value: String) {
    // SpaceBetween puts the label at the start and the value at the end of the full-width row.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}
