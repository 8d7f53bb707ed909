/*
 * Supplies the call screen's top-bar buttons as a class that holds the screen's shared Compose
 * state and draws itself inside a RowScope. The record button passes the recording state,
 * projection manager and launcher to toggleRecording and shows ElementCallRecordIcon for the
 * current state. The reconnect button is composed only while a call session is set, and it resets
 * the shared state so that sign-in runs again.
 */
package com.evvetix.app.ui

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evvetix.app.CallRecorder
import java.io.File

/**
 * Every MutableState is owned by the caller, so any write made here recomposes whatever else in
 * the screen reads that value.
 */
private class ElementCallTopBarActions(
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
                    context = context, projectionManager = projectionManager, st = recState,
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
            ) { ElementCallLambda2() }
        }
    }
}
