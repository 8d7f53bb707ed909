/*
 * Effect cleanup that stops and releases any recorder, clears the shared recorder state and
 * deletes the file held in recordFile.
 */
package com.evvetix.app.ui

import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import java.io.File

class RecorderDisposable(
    private val recorder: MutableState<MediaRecorder?>,
    private val scope: DisposableEffectScope,
    private val recordFile: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.value?.let {
            // Stop and release are guarded separately, so a failing stop, as on a recorder never
            // started, still lets release run.
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        recorder.value = null
        recordFile.value?.delete()
    }
}
