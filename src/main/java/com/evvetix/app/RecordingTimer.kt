/*
 * Counts recording time by incrementing CallController's recordingSeconds once per second while
 * its state says recording is on.
 */
package com.evvetix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.update

/** Секундный тик счётчика записи — идёт, только пока запись включена;
 *  функция возвращается, когда запись прекращается или scope отменяется. */
internal suspend fun CoroutineScope.runRecordingTimer() {
    while (isActive && CallController.state.value.recording) {
        delay(1000)
        // Rechecked after the delay, so a stop during the wait adds no extra second.
        if (CallController.state.value.recording) {
            CallController.state.update { it.copy(recordingSeconds = it.recordingSeconds + 1) }
        }
    }
}
