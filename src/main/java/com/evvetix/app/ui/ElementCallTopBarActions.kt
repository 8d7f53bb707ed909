/*
 * Supplies the call screen's top-bar buttons as a class that holds the screen's shared Compose
 * state and draws itself inside a RowScope. The record button passes the recording state,
 * projection manager and launcher to toggleRecording and shows ElementCallRecordIcon for the
 * current state. The reconnect button is composed only while a call session is set, and it resets
 * the shared state so that sign-in runs again. toggleRecording stops the recorder and then the
 * service, or asks for screen-capture consent.
 */
package com.evvetix.app.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evvetix.app.CallRecorder
import com.evvetix.app.CallRecordingService
import java.io.File

/**
 * Every MutableState is owned by the caller, so any write made here recomposes whatever else in
 * the screen reads that value.
 */
internal class ElementCallTopBarActions(
    private val recState: State<CallRecorder.State>,
    private val context: Context,
    private val projectionManager: MediaProjectionManager,
    private val projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val recordedFile: MutableState<File?>,
    private val recordError: MutableState<String?>,
    private val callSession: MutableState<ElementCallSession?>,
    private val failure: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val authBusy: MutableState<Boolean>,
    private val authRetried: MutableState<Boolean>,
    private val attempt: MutableState<Int>,
) {
    /**
     * Buttons are added in a fixed order: record first, then reconnect when a session exists.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Record / stop
        IconButton(
            onClick = {
                toggleRecording(
                    context = context, projectionManager = projectionManager, recState = recState,
                    recordedFile = recordedFile, recordError = recordError,
                    projectionLauncher = projectionLauncher,
                )
            },
        ) { ElementCallRecordIcon(recState) }

        // Reconnect (re-run the auth pipeline when a session exists)
        if (callSession.value != null) {
            // One click clears failure, sets loading and authBusy, resets authRetried, increments
            // attempt and nulls callSession; nulling the session hides this button on the next
            // composition.
            IconButton(
                onClick = {
                    failure.value = null; loading.value = true; authBusy.value = true; authRetried.value = false; attempt.value++; callSession.value = null
                },
            ) { ElementCallReconnectIcon() }
        }
    }
}

@Composable
private fun ElementCallRecordIcon(recState: State<CallRecorder.State>) {
    if (recState.value.active) Icon(Icons.Filled.Stop, "Остановить запись")
    else Icon(Icons.Filled.FiberManualRecord, "Записать конференцию")
}

@Composable
private fun ElementCallReconnectIcon() = Icon(Icons.Filled.Refresh, "Переподключиться")

// Останавливает идущую запись (сначала CallRecorder, потом сервис), иначе просит согласие на захват экрана.
private fun toggleRecording(
    context: Context,
    projectionManager: MediaProjectionManager,
    recState: State<CallRecorder.State>,
    recordedFile: MutableState<File?>,
    recordError: MutableState<String?>,
    projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    if (recState.value.active) {
        val saved = CallRecorder.stop()
        CallRecordingService.stop(context)
        if (saved != null) recordedFile.value = saved
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        recordError.value = "Запись звука конференции поддерживается на Android 10 и новее"
    } else {
        runCatching { projectionLauncher.launch(projectionManager.createScreenCaptureIntent()) }
            .onFailure { recordError.value = it.message ?: "Не удалось запросить запись" }
    }
}
