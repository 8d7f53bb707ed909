/*
 * Stands in for org.webrtc.audio (the native audio device module). Instead of a microphone and a
 * speaker it makes 10 ms chunks of 16-bit 48 kHz mono PCM (a 440 Hz tone "recorded", a 660 Hz tone
 * "played") whenever the stand-in peer connection ticks it while connected, and hands them to the
 * sample callbacks.
 */
package org.webrtc.audio

import android.content.Context
import android.media.AudioFormat
import kotlin.math.PI
import kotlin.math.sin

interface AudioDeviceModule {
    fun release()
}

class JavaAudioDeviceModule private constructor(
    private val record: SamplesReadyCallback?,
    private val playback: SamplesReadyCallback?,
) : AudioDeviceModule {
    class AudioSamples(val audioFormat: Int, val channelCount: Int, val sampleRate: Int, val data: ByteArray)

    fun interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    class Builder internal constructor() {
        private var record: SamplesReadyCallback? = null
        private var playback: SamplesReadyCallback? = null
        fun setSamplesReadyCallback(callback: SamplesReadyCallback) = apply { record = callback }
        fun setPlaybackSamplesReadyCallback(callback: SamplesReadyCallback) = apply { playback = callback }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(record, playback)
    }

    @Volatile private var released = false
    private var position = 0L

    /** One 10 ms chunk each way. */
    internal fun deliver() {
        if (released) return
        record?.onWebRtcAudioRecordSamplesReady(tone(440.0))
        playback?.onWebRtcAudioRecordSamplesReady(tone(660.0))
        position += 480
    }

    private fun tone(hz: Double) = AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, 48000, ByteArray(960).also {
        for (i in 0 until 480) {
            val s = (3000 * sin(2 * PI * hz * (position + i) / 48000)).toInt()
            it[2 * i] = s.toByte(); it[2 * i + 1] = (s shr 8).toByte()
        }
    })

    override fun release() { released = true }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder()
    }
}
