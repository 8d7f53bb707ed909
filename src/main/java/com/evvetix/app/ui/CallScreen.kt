/*
 * Draws the full-screen call UI from the state that CallController publishes, and sends the user's
 * button taps back to it as calls such as accept, hangUp or toggleMic. One EGL context is shared
 * by two WebRTC renderers: the remote one fills the screen behind a Compose overlay, and the local
 * one sits in a small preview box. Several effects are tied to the lifetime of this composable.
 * They request missing permissions, attach and detach video sinks, count remote frames to spot
 * stalled video, darken the system bar icons, and close the screen after the call ends. Two
 * dialogs, diagnostics and saved recording, are driven by local state flags.
 */
package com.evvetix.app.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evvetix.app.CallController
import com.evvetix.app.ui.theme.BrandRust
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

/**
 * Полноэкранный UI звонка. Кнопки: принять / отклонить
 * (входящий), микрофон / камера / запись / завершить (активный), для
 * видео — переключение камеры и превью своей камеры.
 */
@Composable
fun CallScreen(onFinished: () -> Unit) {
    // Collected with lifecycle awareness, so updates stop while the screen is below STARTED. Every
    // field read below recomposes when a new state is emitted.
    val state by CallController.state.collectAsStateWithLifecycle()
    // A list of text lines: joined with newlines for the clipboard and listed one per row in the
    // diagnostics dialog.
    val diagnostics by CallController.diagnostics.collectAsStateWithLifecycle()
    var diagOpen by remember { mutableStateOf(false) }
    // A non-null value shows the "recording saved" dialog. Either dialog button or a dismiss sets
    // it back to null.
    var recordedFile by remember { mutableStateOf<File?>(null) }

    // Runs only when the path value changes, so a dismissed dialog stays closed while the same
    // path remains in state. A null path leaves the current value untouched.
    LaunchedEffect(state.recordedPath) {
        state.recordedPath?.let { path -> recordedFile = File(path) }
    }

    // The remote surface is also shown for an audio call once the peer sends video (remoteVideo),
    // not only for calls that started as video.
    val showRemoteVideo = state.video || state.remoteVideo
    // Keyed on state.video, so a new array is built only when the call type flips. That new array
    // identity is what re-runs the permission check below.
    val requiredPermissions = remember(state.video) {
        if (state.video) {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
    }
    val context = LocalContext.current
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // no-op: результат не обрабатывается.
    }
    // Runs on first composition and whenever the required set changes, and requests only what is
    // not yet granted. Example: audio already granted and a video call starts, so only CAMERA is
    // requested; if everything is granted, no dialog is launched.
    LaunchedEffect(requiredPermissions) {
        val missing = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }

    // A single EGL context is shared by both renderers below; it must outlive them, which is why
    // it is released after them in the dispose block.
    val eglBase = remember { EglBase.create() }
    // Tagged "remote" and created once per context, with balanced aspect scaling for the
    // full-screen peer video.
    val remoteRenderer = remember(context) {
        DiagnosticSurfaceRenderer(context, "remote").apply {
            init(eglBase.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED)
        }
    }
    // Tagged "local". Fill scaling crops the camera image into the small preview box. The initial
    // mirroring is later replaced by the front-camera flag.
    val localRenderer = remember(context) {
        DiagnosticSurfaceRenderer(context, "local").apply {
            init(eglBase.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setMirror(true)
        }
    }

    // Runs once, when CallScreen leaves composition. The renderers are released before eglBase
    // because they were initialised from its context.
    DisposableEffect(Unit) {
        onDispose {
            remoteRenderer.release()
            localRenderer.release()
            eglBase.release()
        }
    }

    // VideoTrack для рендера — берём из CallController.
    val remoteTrack = remember(state.remoteTrackVersion) {
        // Reading the controller field only inside remember means a new remote track is picked up
        // only when CallController bumps remoteTrackVersion; a swapped field without a version
        // change is not seen here.
        CallController.remoteVideoTrack
    }
    // A fresh counter per track, so frames from an earlier track never count for the new one. It
    // is atomic because the sink increments it on WebRTC's delivery thread while the stall
    // coroutine reads it.
    val remoteFrames = remember(remoteTrack) { AtomicLong(0L) }
    // Keyed on the track: on a track change the old sinks are removed in onDispose before the new
    // ones are added. frameSink is non-null exactly when remoteTrack is, so both guards test the
    // same case.
    DisposableEffect(remoteTrack) {
        val frameSink = remoteTrack?.let {
            VideoSink {
                remoteFrames.incrementAndGet()
            }
        }
        if (remoteTrack != null && frameSink != null) {
            // The renderer draws the frames, and the counting sink only records that frames
            // arrive; both receive every frame of the track.
            remoteTrack.addSink(remoteRenderer)
            remoteTrack.addSink(frameSink)
            remoteRenderer.setEnableHardwareScaler(true)
        }
        onDispose {
            if (remoteTrack != null && frameSink != null) {
                remoteTrack.removeSink(remoteRenderer)
                remoteTrack.removeSink(frameSink)
            }
        }
    }
    // Keyed on the renderer, so it runs once per renderer instance. The callback is added here and
    // removed in onDispose.
    DisposableEffect(remoteRenderer) {
        val surfaceCallback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = Unit
            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        }
        remoteRenderer.holder.addCallback(surfaceCallback)
        // Logs a one-off snapshot, taken when the effect runs, of whether the surface is valid and
        // the view's current size. Later surface changes are not logged here.
        CallController.note(
            "remote surface now valid=${remoteRenderer.holder.surface?.isValid == true} " +
                "${remoteRenderer.width}x${remoteRenderer.height}"
        )
        onDispose {
            remoteRenderer.holder.removeCallback(surfaceCallback)
        }
    }

    // Reset to false whenever the remote track changes, because the state is re-created with that
    // key.
    var remoteVideoStalled by remember(remoteTrack) { mutableStateOf(false) }
    // Restarted on every track or phase change, which cancels any running wait and clears the flag
    // first. Example: track present and CONNECTED, 10 s pass with 0 frames, so the flag turns
    // true. The loop then checks every 2 s and clears the flag at the first frame. With no track
    // or another phase, the flag stays false and the loop never runs.
    LaunchedEffect(remoteTrack, state.phase) {
        remoteVideoStalled = false
        if (remoteTrack != null && state.phase == CallController.Phase.CONNECTED) {
            delay(10_000)
            remoteVideoStalled = remoteFrames.get() == 0L
        }
        while (remoteVideoStalled) {
            delay(2_000)
            if (remoteFrames.get() > 0L) {
                remoteVideoStalled = false
                break
            }
        }
    }

    // Null while the camera is off, which detaches the preview. Re-reading on phase changes picks
    // up a local track that the controller creates during connection.
    val localTrack = remember(state.cameraEnabled, state.phase) {
        if (state.cameraEnabled) CallController.localVideoTrack else null
    }
    // Attaches the preview renderer to the current local track and detaches it when the track
    // changes or the screen goes away. Null does nothing.
    DisposableEffect(localTrack) {
        localTrack?.addSink(localRenderer)
        onDispose { localTrack?.removeSink(localRenderer) }
    }
    // Mirrors the preview only for the front camera. This replaces the fixed mirroring set when
    // the renderer was created.
    LaunchedEffect(state.frontCamera) { localRenderer.setMirror(state.frontCamera) }

    val view = LocalView.current
    // Forces light system bar icons over the black background and restores the previous appearance
    // on dispose. When the view's context is not an Activity, nothing changes and dispose is a
    // no-op.
    DisposableEffect(Unit) {
        val window = (view.context as? Activity)?.window
        if (window == null) {
            onDispose { }
        } else {
            val insets = WindowCompat.getInsetsController(window, view)
            val previousStatus = insets.isAppearanceLightStatusBars
            val previousNav = insets.isAppearanceLightNavigationBars
            insets.isAppearanceLightStatusBars = false
            insets.isAppearanceLightNavigationBars = false
            onDispose {
                insets.isAppearanceLightStatusBars = previousStatus
                insets.isAppearanceLightNavigationBars = previousNav
            }
        }
    }

    // Когда звонок завершился — закрываем экран сами. Если есть запись,
    // пауза дольше.
    LaunchedEffect(state.phase, state.recordedPath) {
        if (state.phase == CallController.Phase.ENDED) {
            // Example: an ended call with a recording waits 12 s, otherwise 4 s. If the phase
            // leaves ENDED or the path changes first, the effect restarts and the pending wait is
            // cancelled. reset runs before onFinished, the same order the Close button uses.
            val delayMs = if (state.recordedPath != null) 12_000L else 4_000L
            delay(delayMs); CallController.reset(); onFinished()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Box draws its children in order, so the remote video sits underneath the control column
        // that follows.
        if (showRemoteVideo) {
            AndroidView(
                factory = { remoteRenderer },
                modifier = Modifier.fillMaxSize()
            )
        }

        // Полноэкранный оверлей контролов поверх видео. Заголовок вызова остаётся
        // видимым и во время видео-звонка.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Header row. The fixed 48 dp spacer on the left matches the width of the icon button
            // on the right, which keeps the weighted title centred on screen.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(Modifier.width(48.dp))
                // Shows the cleaned peer id. Long ids are cut to one line with an ellipsis.
                Text(
                    peerLabel(state.peerId),
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // Opens the diagnostics dialog defined after the Box.
                IconButton(onClick = { diagOpen = true }) {
                    Icon(Icons.Filled.Mic, contentDescription = null)
                }
            }
            Spacer(Modifier.height(6.dp))
            // The status line is hidden only while connected remote video is on screen. A status
            // from the controller takes priority over the phase label.
            if (!showRemoteVideo || state.phase != CallController.Phase.CONNECTED) {
                Text(
                    state.status ?: phaseLabel(state),
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
            // Shown only after the stall coroutine finds no remote frames on a connected video
            // call.
            if (showRemoteVideo && state.phase == CallController.Phase.CONNECTED && remoteVideoStalled) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Видео собеседника не поступает",
                    color = Color(0xFFFFB74D),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
            // Shown only while state.recording is true, with the elapsed seconds from the
            // controller.
            if (state.recording) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "● Запись ${formatDuration(state.recordingSeconds)}",
                    color = Color(0xFFFF6B6B),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
            // Spinner only in the two phases before the call connects.
            if (state.phase == CallController.Phase.DIALING ||
                state.phase == CallController.Phase.CONNECTING
            ) {
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
            }

            // Takes all remaining height, which pushes the preview and the buttons to the bottom.
            Spacer(Modifier.weight(1f))

            // The preview box is kept for every video call even with the camera off, so the layout
            // does not jump. A label is drawn over it in that case.
            if (state.video) {
                val previewModifier = Modifier
                    .fillMaxWidth(0.35f)
                    .height(180.dp)
                    .background(Color.DarkGray, MaterialTheme.shapes.medium)
                Box(modifier = previewModifier, contentAlignment = Alignment.Center) {
                    AndroidView(factory = { localRenderer }, modifier = Modifier.fillMaxSize())
                    if (!state.cameraEnabled) {
                        Text(
                            "Камера выключена",
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Spacer(Modifier.height(20.dp))
            }

            // Кнопки в зависимости от фазы.
            when (state.phase) {
                // Incoming call: decline on the left, accept on the right.
                CallController.Phase.INCOMING -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        CallAction(
                            icon = { Icon(Icons.Filled.CallEnd, contentDescription = null, tint = Color.White) },
                            background = BrandRust,
                            onClick = { CallController.decline() }
                        )
                        CallAction(
                            icon = { Icon(Icons.Filled.Call, contentDescription = null, tint = Color.White) },
                            background = Color(0xFF2E7D32),
                            onClick = { CallController.accept() }
                        )
                    }
                }
                // The Close button does the same as the automatic close, but at once, without
                // waiting for the delay.
                CallController.Phase.ENDED -> {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            state.status ?: "Звонок завершён",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = {
                            CallController.reset(); onFinished()
                        }) { Text("Закрыть") }
                    }
                }
                // No buttons in IDLE; the spacer only reserves vertical space.
                CallController.Phase.IDLE -> {
                    Spacer(Modifier.height(72.dp))
                }
                else -> {
                    // Because phaseLabel's when covers six phases without an else, this branch
                    // handles DIALING, CONNECTING and CONNECTED, so hangUp is already available
                    // while dialing.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon and the background colour both follow micEnabled, so a muted
                        // mic shows the MicOff icon on the amber colour.
                        CallAction(
                            icon = {
                                Icon(
                                    if (state.micEnabled) Icons.Filled.Mic else Icons.Filled.MicOff,
                                    contentDescription = "Микрофон",
                                    tint = Color.White
                                )
                            },
                            background = if (state.micEnabled) Color(0xFF37474F) else Color(0xFF8E6F00),
                            onClick = { CallController.toggleMic() }
                        )
                        // The camera toggle and the camera switch are offered only for calls that
                        // started as video.
                        if (state.video) {
                            CallAction(
                                icon = {
                                    Icon(
                                        if (state.cameraEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                                        contentDescription = "Камера",
                                        tint = Color.White
                                    )
                                },
                                background = if (state.cameraEnabled) Color(0xFF37474F) else Color(0xFF8E6F00),
                                onClick = { CallController.toggleCamera() }
                            )
                            CallAction(
                                icon = {
                                    Icon(
                                        Icons.Filled.Videocam,
                                        contentDescription = null,
                                        tint = Color.White
                                    )
                                },
                                background = Color(0xFF37474F),
                                onClick = { CallController.switchCamera() }
                            )
                        }
                        // The click reads state.recording at tap time, so one button both starts
                        // and stops recording.
                        CallAction(
                            icon = {
                                Icon(
                                    if (state.recording) Icons.Filled.Stop
                                    else Icons.Filled.FiberManualRecord,
                                    contentDescription = if (state.recording) "Остановить запись" else "Записать звонок",
                                    tint = Color.White
                                )
                            },
                            background = if (state.recording) BrandRust else Color(0xFF37474F),
                            onClick = {
                                if (state.recording) CallController.stopRecording()
                                else CallController.startRecording()
                            }
                        )
                        // Ends the call through the controller. Closing the screen is then left to
                        // the ENDED effect.
                        CallAction(
                            icon = {
                                Icon(
                                    Icons.Filled.CallEnd,
                                    contentDescription = null,
                                    tint = Color.White
                                )
                            },
                            background = BrandRust,
                            onClick = { CallController.hangUp() }
                        )
                    }
                }
            }
        }
    }

    // On copy, the lines are joined with newlines into a plain-text clip labelled CallController.
    // If the clipboard service is not available, nothing is copied, but the dialog still closes.
    if (diagOpen) {
        AlertDialog(
            onDismissRequest = { diagOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    val text = diagnostics.joinToString(separator = "\n")
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    clipboard?.setPrimaryClip(ClipData.newPlainText("CallController", text))
                    diagOpen = false
                }) { Text("Копировать") }
            },
            dismissButton = {
                TextButton(onClick = { diagOpen = false }) { Text("Закрыть") }
            },
            title = { Text("Диагностика") },
            text = {
                if (diagnostics.isEmpty()) {
                    Text("Пока нет событий сигналинга.")
                } else {
                    // The height limit keeps a long log scrollable inside the dialog instead of
                    // pushing the buttons off screen.
                    LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                        items(diagnostics) { line ->
                            Text(line)
                        }
                    }
                }
            }
        )
    }

    // Shown while recordedFile is set. Every action clears it, so the dialog appears once per new
    // recording path.
    recordedFile?.let { file ->
        AlertDialog(
            onDismissRequest = { recordedFile = null },
            confirmButton = {
                TextButton(onClick = {
                    openRecordedFile(context, file)
                    recordedFile = null
                }) { Text("Открыть") }
            },
            dismissButton = {
                TextButton(onClick = { recordedFile = null }) { Text("Закрыть") }
            },
            title = { Text("Запись сохранена") },
            text = {
                Column {
                    Text(
                        "Микрофон и собеседник записаны в один файл.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        file.absolutePath,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        )
    }
}

/**
 * Builds a content URI through a FileProvider whose authority is the package name plus
 * ".fileprovider", and grants the viewer read access. Any Throwable is caught and turned into a
 * toast with the file path, including a provider or path mismatch from getUriForFile or no app
 * able to play the WAV type.
 */
fun openRecordedFile(context: Context, file: File) {
    try {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "audio/x-wav")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    } catch (_: Throwable) {
        Toast.makeText(
            context,
            "Нет приложения для прослушивания записи. Файл: ${file.absolutePath}",
            Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * A 64 dp round button that draws the given icon on a coloured circle. It is used for every call
 * action.
 */
@Composable
private fun CallAction(
    icon: @Composable () -> Unit,
    background: Color,
    onClick: () -> Unit
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(64.dp)
            .background(background, CircleShape)
    ) { icon() }
}

private fun peerLabel(peerId: String): String =
    if (peerId.isBlank()) "Звонок" else peerId.removePrefix("@").substringBefore(":")

/**
 * Exhaustive over the phases, with no else. It is used only when the controller gives no status
 * text.
 */
private fun phaseLabel(state: CallController.UiState): String = when (state.phase) {
    CallController.Phase.DIALING -> "Вызов…"
    CallController.Phase.CONNECTING -> "Соединение…"
    CallController.Phase.CONNECTED -> "Соединено"
    CallController.Phase.INCOMING -> "Входящий звонок"
    CallController.Phase.ENDED -> "Звонок завершён"
    CallController.Phase.IDLE -> ""
}
