/*
 * Implements the round video message: a dialog that records from the camera through
 * CircleCameraRecorder with a one-second timer and a 60-second auto-stop, a timeline thumbnail
 * that downloads the attachment and shows its first frame, and a dialog that downloads the clip
 * and plays it inside a circle. The recording dialog keeps its state in remembered MutableState
 * values, which beginRecording and finishRecording change from recorder callbacks and button
 * clicks. Recording can start only once the TextureView exists and both camera and microphone
 * permissions are granted. Decoded thumbnails are stored in imageCache under a key built from the
 * event ID, so showing an event again skips the download.
 */
package com.evvetix.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent

// Видео-«кружок»: диалог записи, превью в ленте и диалог воспроизведения.
// Длина ≤ 60 с.

private const val CIRCLE_MAX_SECONDS = 60

/** Диалог записи кружка; готовый файл уходит через onRecorded. */
@Composable
fun CircleRecordDialog(
    onDismiss: () -> Unit,
    onRecorded: (file: File, durationMs: Long, width: Int, height: Int) -> Unit,
) {
    val context = LocalContext.current
    // The recorder is remembered so it lives across recompositions, and it is released by the
    // DisposableEffect below.
    val recorder = remember { CircleCameraRecorder(context) }
    // The AndroidView factory fills this in, and it stays null until that view is created.
    val textureView = remember { mutableStateOf<TextureView?>(null) }
    val recording = remember { mutableStateOf(false) }
    // True from recorder.start until its onReady or onError callback; it disables the confirm
    // button and blocks dismissal.
    val starting = remember { mutableStateOf(false) }
    val seconds = remember { mutableStateOf(0) }
    val errorText = remember { mutableStateOf<String?>(null) }

    // The callback gets a map of the requested permissions to their grant flags, and recording
    // starts only if every requested one was granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { perms ->
        if (perms.values.all { it }) {
            beginRecording(recorder, textureView, starting, errorText, recording, seconds)
        } else {
            errorText.value = "Нужны доступы к камере и микрофону"
        }
    }

    // Таймер на 1 с и авто-стоп на CIRCLE_MAX_SECONDS.
    LaunchedEffect(recording.value) {
        // The effect restarts whenever recording flips, and that cancels the previous loop, so a
        // false value just ends here with no timer.
        if (!recording.value) return@LaunchedEffect
        while (true) {
            delay(1_000)
            seconds.value += 1
            // After the sixtieth one-second tick, seconds reaches 60 and the clip is sent as if
            // Send were pressed; break stops the loop at once, so it cannot tick or finish a
            // second time.
            if (seconds.value >= CIRCLE_MAX_SECONDS) {
                finishRecording(recorder, onRecorded, recording, errorText, send = true)
                break
            }
        }
    }

    // Releases the recorder whenever the dialog leaves composition, whether after sending,
    // cancelling or closing.
    DisposableEffect(Unit) { onDispose { recorder.release() } }

    // Only permissions not yet granted are requested; for example, with the camera granted and the
    // microphone not, the launcher asks for RECORD_AUDIO alone.
    val startRecording: () -> Unit = {
        val missing = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            beginRecording(recorder, textureView, starting, errorText, recording, seconds)
        } else {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    // Outside taps and back presses are ignored while a start is pending or a clip is recording,
    // so a recording ends only through the buttons; the dismiss button discards an active
    // recording before closing.
    AlertDialog(
        onDismissRequest = {
            if (!recording.value && !starting.value) onDismiss()
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (recording.value) finishRecording(recorder, onRecorded, recording, errorText, send = true)
                    else startRecording()
                },
                enabled = !starting.value,
            ) { Text(if (recording.value) "Отправить" else "Записать") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (recording.value) recorder.stop(discard = true)
                    onDismiss()
                },
            ) { Text(if (recording.value) "Отмена" else "Закрыть") }
        },
        title = { Text("Видео-кружок") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .size(250.dp)
                        .clip(CircleShape)
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // The factory runs once and puts the new TextureView into textureView, which
                    // beginRecording later hands to the recorder as the preview surface.
                    AndroidView(
                        factory = { ctx ->
                            TextureView(ctx).also { textureView.value = it }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // The camera icon lies over the black circle only while idle, and it hides
                    // once the preview is live.
                    if (!recording.value && !starting.value) {
                        Icon(
                            Icons.Filled.Videocam,
                            contentDescription = null,
                            modifier = Modifier.size(56.dp),
                            tint = Color.White.copy(alpha = 0.5f),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // While recording, the label shows the elapsed seconds against the fixed
                // one-minute limit.
                Text(
                    text = if (recording.value) {
                        "● Запись ${formatDuration(seconds.value)} из 1:00"
                    } else {
                        "Кружок до минуты, фронтальная камера"
                    },
                    color = if (recording.value) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The message can come from a permission denial, the recorder's onError, or a
                // failed or too-short result in finishRecording.
                errorText.value?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/**
 * Marks the start as pending, clears any old error and starts the recorder. onReady switches to
 * recording and resets the counter, and the new recording value starts the timer effect. onError
 * clears both flags and shows the message.
 */
private fun beginRecording(
    recorder: CircleCameraRecorder,
    textureView: MutableState<TextureView?>,
    starting: MutableState<Boolean>,
    errorText: MutableState<String?>,
    recording: MutableState<Boolean>,
    seconds: MutableState<Int>,
) {
    // If the preview view has not been created yet, nothing changes and the click has no effect.
    val view = textureView.value ?: return
    starting.value = true
    errorText.value = null
    recorder.start(
        previewTexture = view,
        onReady = {
            starting.value = false
            recording.value = true
            seconds.value = 0
        },
        onError = {
            starting.value = false
            recording.value = false
            errorText.value = it
        },
    )
}

/**
 * Stops the recorder and checks its result, calling onRecorded only for a saved clip of at least
 * 700 ms; with send false the clip is discarded and nothing is reported.
 */
private fun finishRecording(
    recorder: CircleCameraRecorder,
    onRecorded: (File, Long, Int, Int) -> Unit,
    recording: MutableState<Boolean>,
    errorText: MutableState<String?>,
    send: Boolean,
) {
    // Записи короче 700 мс отбрасываются.
    val result = recorder.stop(discard = !send)
    // Clearing recording cancels the timer effect and brings back the idle button labels.
    recording.value = false
    if (!send) return
    // A null result from stop means there is no file to send, so only the error is shown.
    if (result == null) {
        errorText.value = "Не удалось сохранить видео"
        return
    }
    // For example, a 650 ms clip has its file deleted and shows the error, while a 700 ms clip
    // goes on to onRecorded.
    if (result.durationMs < 700) {
        result.file.delete()
        errorText.value = "Слишком короткое видео"
        return
    }
    onRecorded(result.file, result.durationMs, result.width, result.height)
}

/** Кружок в ленте: первый кадр видео по центру, тап вызывает onOpen. */
@Composable
fun CircleVideoThumb(session: Session, event: TimelineEvent, onOpen: () -> Unit) {
    // The same key both resets the remembered state per event and names the cached frame.
    val key = "circle-${event.eventId}"
    // The state starts from the cache, so an already decoded frame shows at once with no spinner.
    val bitmap = remember(key) {
        mutableStateOf<ImageBitmap?>(imageCache[key]?.asImageBitmap())
    }
    val failed = remember(key) { mutableStateOf(false) }
    // A cached frame skips the download, and an event with no usable attachment content goes
    // straight to the failed state.
    LaunchedEffect(key) {
        if (bitmap.value != null) return@LaunchedEffect
        val content = attachmentContent(event) ?: run {
            failed.value = true
            return@LaunchedEffect
        }
        // Downloading and decoding run on the IO dispatcher; an exception from the download
        // becomes null, just as a failed decode does.
        val frame = withContext(Dispatchers.IO) {
            runCatching { session.fileService().downloadFile(content) }.getOrNull()?.let { videoFrame(it) }
        }
        if (frame != null) {
            imageCache.put(key, frame)
            bitmap.value = frame.asImageBitmap()
        } else {
            failed.value = true
        }
    }

    // The whole circle opens the player, and the play icon is always drawn on top of the frame,
    // placeholder text or spinner.
    Box(
        modifier = Modifier
            .size(190.dp)
            .clip(CircleShape)
            .background(Color.Black)
            .clickable(onClick = onOpen),
        contentAlignment = Alignment.Center,
    ) {
        // The frame shows first, then the failure text, and otherwise the spinner while loading is
        // still running.
        val image = bitmap.value
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = "Видео-кружок",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (failed.value) {
            Text("Видео", color = Color.White, style = MaterialTheme.typography.bodySmall)
        } else {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
        }
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color.White.copy(alpha = 0.9f),
        )
    }
}

/** Диалог воспроизведения кружка: скачивает видео и показывает его в круге. */
@Composable
fun CircleVideoPlayerDialog(session: Session, event: TimelineEvent, onClose: () -> Unit) {
    // Both states are keyed by the event ID, so they reset if the dialog is shown for another
    // event.
    val file = remember(event.eventId) { mutableStateOf<File?>(null) }
    val errorText = remember(event.eventId) { mutableStateOf<String?>(null) }
    LaunchedEffect(event.eventId) {
        val content = attachmentContent(event) ?: run {
            errorText.value = "Видео недоступно"
            return@LaunchedEffect
        }
        // A downloaded file switches the circle to the player, while a null result or an exception
        // shows the download error.
        withContext(Dispatchers.IO) { runCatching { session.fileService().downloadFile(content) }.getOrNull() }
            ?.let { file.value = it }
            ?: run { errorText.value = "Не удалось скачать видео" }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text("Закрыть") }
        },
        title = { Text("Видео-кружок") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val videoFile = file.value
                Box(
                    modifier = Modifier
                        .size(260.dp)
                        .clip(CircleShape)
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // The downloaded file wins over an error, and the spinner shows until one of
                    // them is set.
                    when {
                        videoFile != null -> {
                            // The factory runs only once, so the view gets the file it is created
                            // with.
                            AndroidView(
                                factory = { ctx -> CirclePlayerView(ctx, videoFile) },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        errorText.value != null -> {
                            // The elvis is needed because a state's value cannot be smart-cast;
                            // this branch runs only when the value is non-null.
                            Text(errorText.value ?: "", color = Color.White, style = MaterialTheme.typography.bodySmall)
                        }
                        else -> CircularProgressIndicator(color = Color.White)
                    }
                }
            }
        },
    )
}

/**
 * Returns the first frame of a local video file, or null if the file cannot be read or decoded.
 */
private fun videoFrame(file: File): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.absolutePath)
        // Time 0 with OPTION_CLOSEST_SYNC asks for the sync frame nearest the start; a null result
        // is treated by callers as a failure.
        retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } catch (_: Throwable) {
        null
    } finally {
        // Release is wrapped so that an exception from it cannot replace the frame already being
        // returned.
        runCatching { retriever.release() }
    }
}
