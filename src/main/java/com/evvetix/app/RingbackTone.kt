/*
 * Plays a ringback pattern on the given ToneGenerator until cancelled.
 */
package com.evvetix.app

import android.media.ToneGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Ringback — тон 1 с каждые 3 с, пока scope активен; ошибки startTone пропускаются. */
internal suspend fun CoroutineScope.runRingbackTone(generator: ToneGenerator) {
    while (isActive) {
        runCatching { generator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000) }
        // The wait is counted from the tone's start, giving 1 s of tone, then 2 s of silence.
        delay(3000)
    }
}
