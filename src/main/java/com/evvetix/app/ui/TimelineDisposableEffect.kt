/*
 * Effect cleanup that detaches every listener from a timeline before disposing it when the effect
 * leaves composition.
 */
package com.evvetix.app.ui

import androidx.compose.runtime.DisposableEffectResult

import org.gallarel.android.sdk.api.session.room.timeline.Timeline

class TimelineDisposableEffect(private val timeline: Timeline) : DisposableEffectResult {
    override fun dispose() {
        timeline.removeAllListeners()
        timeline.dispose()
    }
}
