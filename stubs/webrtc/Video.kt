/*
 * Stands in for org.webrtc's video side (EGL, the SurfaceView renderer, sinks and frames, the
 * Camera2 capturer): no GPU or camera; the capturer makes empty frames of the asked size at the
 * asked rate, and the renderer reports its first frame and size changes as the real one does.
 */
package org.webrtc

import android.content.Context
import android.view.SurfaceView

interface EglBase {
    interface Context

    val eglBaseContext: Context
    fun release()

    companion object {
        // No EGL is set up here: the context is an empty object and release does nothing.
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
            override fun release() {}
        }
    }
}

object RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }

    enum class ScalingType { SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}

class VideoFrame(val rotatedWidth: Int, val rotatedHeight: Int, val rotation: Int)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

open class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink, RendererCommon.RendererEvents {
    private var events: RendererCommon.RendererEvents? = null
    private var rendered = false
    private var size: Triple<Int, Int, Int>? = null

    /**
     * Only the events listener is kept. The shared context is ignored, and the scaling, mirror and
     * hardware scaler setters below do nothing in this stub.
     */
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) { events = rendererEvents }
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setMirror(mirror: Boolean) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun release() { events = null }

    override fun onFrame(frame: VideoFrame) {
        if (!rendered) { rendered = true; onFirstFrameRendered() }
        val next = Triple(frame.rotatedWidth, frame.rotatedHeight, frame.rotation)
        if (next != size) { size = next; onFrameResolutionChanged(next.first, next.second, next.third) }
    }

    override fun onFirstFrameRendered() { events?.onFirstFrameRendered() }
    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        events?.onFrameResolutionChanged(videoWidth, videoHeight, rotation)
    }
}

class SurfaceTextureHelper private constructor() {
    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

/** Device "0" is the back camera, "1" the front one. */
class Camera2Enumerator(context: Context) {
    val deviceNames = arrayOf("0", "1")
    fun isFrontFacing(deviceName: String) = deviceName == "1"
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?) =
        CameraVideoCapturer(isFrontFacing(deviceName))
}

class CameraVideoCapturer internal constructor(private var front: Boolean) {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String)
    }

    private var observer: CapturerObserver? = null
    private var thread: Thread? = null

    fun initialize(helper: SurfaceTextureHelper, context: Context, capturerObserver: CapturerObserver) { observer = capturerObserver }

    fun startCapture(width: Int, height: Int, framerate: Int) {
        stopCapture()
        // Frames carry no pixels and have width and height swapped, with rotation 270 for the
        // front camera and 90 for the back. The period is 1000 / framerate ms, so 30 fps gives 33
        // ms.
        thread = ticker("camera", 1000L / framerate) { observer?.onFrameCaptured(VideoFrame(height, width, if (front) 270 else 90)) }
    }

    fun stopCapture() { thread?.interrupt(); thread = null }

    /**
     * In this stub the switch completes at once and never reports an error.
     */
    fun switchCamera(handler: CameraSwitchHandler?) {
        front = !front
        handler?.onCameraSwitchDone(front)
    }

    fun dispose() = stopCapture()
}
