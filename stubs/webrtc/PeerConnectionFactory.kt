/*
 * Stands in for org.webrtc's PeerConnectionFactory and media tracks (the native media engine):
 * peer connections, sources and tracks live in memory; video tracks pass frames to their sinks.
 */
package org.webrtc

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor(internal val audioModule: AudioDeviceModule?) {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        private var audioModule: AudioDeviceModule? = null
        fun setAudioDeviceModule(module: AudioDeviceModule) = apply { audioModule = module }
        fun createPeerConnectionFactory() = PeerConnectionFactory(audioModule)
    }

    /**
     * This stub never returns null and ignores the configuration and its ICE servers, whereas
     * WebRTC returns null when creation fails.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(this, observer)

    /**
     * The constraints are ignored in this stub.
     */
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id).also { source.tracks += it }
    fun dispose() {}

    companion object {
        /**
         * Initialization does nothing here, unlike WebRTC, which loads its native library at this
         * point.
         */
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class MediaConstraints

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    @Volatile private var enabled = true
    fun id() = id
    fun kind() = kind
    fun enabled() = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    fun dispose() {}
}

class AudioSource internal constructor()

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = CopyOnWriteArrayList<VideoSink>()
    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
    internal fun deliver(frame: VideoFrame) { if (enabled()) sinks.forEach { it.onFrame(frame) } }
}

fun interface CapturerObserver {
    fun onFrameCaptured(frame: VideoFrame)
}

class VideoSource internal constructor() {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()
    val capturerObserver = CapturerObserver { frame -> tracks.forEach { it.deliver(frame) } }
}

/** Runs [tick] every [periodMs] on a daemon thread until the thread is interrupted. */
internal fun ticker(name: String, periodMs: Long, tick: () -> Unit): Thread = Thread {
    try {
        while (true) { tick(); Thread.sleep(periodMs) }
    } catch (_: InterruptedException) {
    }
}.apply { this.name = name; isDaemon = true; start() }
