/*
 * Extends the WebRTC renderer so that, after the base behavior runs, it logs label-tagged notes to
 * CallController on the first rendered frame and on every resolution change.
 */
package com.evvetix.app.ui

import android.content.Context
import com.evvetix.app.CallController
import org.webrtc.SurfaceViewRenderer

// SurfaceViewRenderer that reports when the first decoded frame is rendered
// and when the frame resolution changes.
internal class DiagnosticSurfaceRenderer(context: Context, private val label: String) : SurfaceViewRenderer(context) {
    override fun onFirstFrameRendered() {
        super.onFirstFrameRendered()
        CallController.note("$label first frame rendered")
    }

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        super.onFrameResolutionChanged(videoWidth, videoHeight, rotation)
        // For label L, a 640x480 frame at rotation 90 logs "L video 640x480 rot=90".
        CallController.note("$label video ${videoWidth}x$videoHeight rot=$rotation")
    }
}
