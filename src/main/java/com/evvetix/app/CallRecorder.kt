/*
 * Records a call as one mono 16-bit 48 kHz WAV file by mixing two audio streams: the local side
 * from feedMic and the remote side from feedRemote or a playback-capture thread. Producers convert
 * each chunk to 48 kHz mono and queue it under a shared lock. A writer thread takes one 20 ms
 * frame from each queue, sums them and appends the result to the file. start must run first,
 * because it opens the file with a placeholder header and sets the active flag that every loop
 * checks. stop clears that flag, waits for the writer, then rewrites the header with the real data
 * length.
 */
package com.evvetix.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaScannerConnection
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Mixes the two WebRTC audio paths — microphone (outgoing) and remote
 * (incoming) — into one mono 48 kHz WAV file in Music/SUMYRAN. The mix runs
 * off the delivery thread, and a constant-rate writer keeps both sides
 * time-aligned.
 */
object CallRecorder {

    /**
     * The published recording status: whether a recording is running and how many whole seconds
     * have elapsed.
     */
    data class State(val active: Boolean = false, val seconds: Int = 0)

    private const val SAMPLE_RATE = 48000
    private const val FRAME_SAMPLES = 960        // 20 ms mono frames
    /**
     * This is 2 s at 48 kHz; beyond it the oldest queued chunks are discarded.
     */
    private const val MAX_BUFFER_SAMPLES = 96000 // cap (~2 s) so lag can't grow unbounded

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Kept only so stop can ask the media scanner to index the finished file.
     */
    private var appContext: Context? = null
    private var file: File? = null
    private var output: RandomAccessFile? = null
    /**
     * Count of PCM bytes written after the 44-byte header; updated and read only under lock.
     */
    private var dataBytes = 0L

    /**
     * Guards the queues, their counters, output and dataBytes, which the feed, capture, writer and
     * stop threads all touch.
     */
    private val lock = Any()
    private val micQueue = ArrayDeque<ShortArray>()
    private val remoteQueue = ArrayDeque<ShortArray>()
    /**
     * Running sample totals of each queue, so the cap check needs no walk over the chunks.
     */
    private var micBuffered = 0
    private var remoteBuffered = 0

    private var writerThread: Thread? = null
    private var timerJob: Job? = null
    private var projection: MediaProjection? = null
    private var audioRecord: AudioRecord? = null
    /**
     * The timer coroutine runs on the main thread, so seconds updates are emitted there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun start(context: Context, prefix: String): Boolean {
        // A second start while recording returns false and leaves the current file untouched.
        if (_state.value.active) return false
        appContext = context.applicationContext
        val dir = (context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: context.filesDir)
            .resolve("SUMYRAN")
        if (!dir.exists() && !dir.mkdirs()) return false
        // The name has one-second resolution, so two starts with the same prefix in one second
        // reuse the name; setLength(0) then empties the earlier file.
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
        val target = File(dir, "$prefix-$stamp.wav")
        return try {
            val raf = RandomAccessFile(target, "rw")
            raf.setLength(0)
            // Writes a header with zero length as a placeholder and leaves the file pointer at
            // byte 44, where PCM data begins.
            writeHeader(raf, 0L)
            synchronized(lock) {
                output = raf
                dataBytes = 0L
                micQueue.clear(); remoteQueue.clear()
                micBuffered = 0; remoteBuffered = 0
            }
            file = target
            // The active flag must be true before startWriter, because the writer loop exits at
            // once when it is false.
            _state.value = State(active = true)
            startWriter()
            startTimer()
            true
        } catch (t: Throwable) {
            // Removes the partly created file. state stays inactive, so nothing else holds it.
            runCatching { target.delete() }
            false
        }
    }

    /**
     * Starts a "conference" recording and captures device playback (media,
     * game and unknown usages) into the remote side of the mix. Requires
     * Android 10 or later.
     */
    fun startPlaybackCapture(context: Context, mediaProjection: MediaProjection): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        // Opens the file through start, so conference recordings are named
        // "conference-<stamp>.wav".
        if (!start(context, "conference")) return false
        projection = mediaProjection
        return try {
            val config = AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build()
            val minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            // The buffer is the larger of twice the minimum and 48000 bytes, which is 0.5 s of
            // 16-bit mono.
            val record = AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(maxOf(minBuffer * 2, SAMPLE_RATE))
                .setAudioPlaybackCaptureConfig(config)
                .build()
            // A failed setup leaves the record uninitialized instead of throwing.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                runCatching { record.release() }
                // Deletes the file that start just opened and resets all state.
                stop(delete = true)
                return false
            }
            record.startRecording()
            audioRecord = record
            // The capture thread produces the remote side of the mix. It stops when recording
            // becomes inactive or when read returns an error code.
            Thread {
                val bytes = ByteArray(FRAME_SAMPLES * 2) // 20 ms of 48 kHz mono
                while (_state.value.active) {
                    val read = runCatching {
                        record.read(bytes, 0, bytes.size)
                    }.getOrDefault(-1)
                    if (read > 0) {
                        // The buffer is reused on every read, so only the bytes read are copied
                        // before conversion. A read of 0 just loops again.
                        enqueue(true, pcm16ToMono(bytes.copyOf(read), 1, SAMPLE_RATE))
                    } else if (read < 0) {
                        break
                    }
                }
            }.apply {
                name = "conference-capture"; isDaemon = true; start()
            }
            true
        } catch (t: Throwable) {
            stop(delete = true)
            false
        }
    }

    /**
     * Stop and finalize. Returns the file, or null if it was deleted or no
     * audio was written.
     */
    fun stop(delete: Boolean = false): File? {
        // Returns null when nothing is recording and no file is pending, so a repeated stop does
        // nothing.
        if (!_state.value.active && file == null) return null
        _state.update { it.copy(active = false) }
        timerJob?.cancel(); timerJob = null
        // The writer thread exits at its next loop check; join so the
        // file is fully flushed and the header rewrite can't race it.
        writerThread?.let { runCatching { it.join(700) } }
        writerThread = null
        // Stop capture first so the capture thread exits, then the projection.
        audioRecord?.let { record ->
            runCatching { record.stop() }
            runCatching { record.release() }
        }
        audioRecord = null
        // The projection is stopped only after the AudioRecord that depends on it is released.
        projection?.let { runCatching { it.stop() } }
        projection = null
        val target = file
        file = null
        synchronized(lock) {
            // The header is rewritten under lock, so it records the dataBytes total that matches
            // the last writePcm.
            output?.let { raf ->
                runCatching { writeHeader(raf, dataBytes) }
                runCatching { raf.close() }
            }
            output = null
        }
        // Resets seconds to 0 as well as active.
        _state.value = State()
        if (delete) {
            target?.delete()
            return null
        }
        target?.let { f ->
            appContext?.let { ctx ->
                runCatching {
                    MediaScannerConnection.scanFile(ctx, arrayOf(f.absolutePath), arrayOf("audio/x-wav"), null)
                }
            }
        }
        // A file holding only the 44-byte header stays on disk and is already scanned, but it is
        // reported as null.
        return target?.takeIf { it.exists() && it.length() > 44L }
    }

    /** Outgoing microphone. */
    fun feedMic(samples: JavaAudioDeviceModule.AudioSamples) = feed(samples, isMic = true)

    /** Incoming remote audio. */
    fun feedRemote(samples: JavaAudioDeviceModule.AudioSamples) = feed(samples, isMic = false)

    private fun feed(samples: JavaAudioDeviceModule.AudioSamples, isMic: Boolean) {
        if (!_state.value.active) return
        // Chunks in any encoding other than 16-bit PCM are dropped without notice.
        if (samples.audioFormat != AudioFormat.ENCODING_PCM_16BIT) return
        val pcm = pcm16ToMono(samples.data, samples.channelCount.coerceAtLeast(1), samples.sampleRate)
        if (pcm.isEmpty()) return
        // The queue flag means "remote", so a microphone chunk goes to the mic queue.
        enqueue(!isMic, pcm)
    }

    private fun enqueue(remote: Boolean, pcm: ShortArray) {
        if (pcm.isEmpty()) return
        synchronized(lock) {
            if (remote) {
                remoteQueue.addLast(pcm); remoteBuffered += pcm.size
                // Whole chunks are removed from the front. The total can therefore drop well below
                // the cap, because the newest audio is kept over the oldest.
                while (remoteBuffered > MAX_BUFFER_SAMPLES && remoteQueue.isNotEmpty()) {
                    remoteBuffered -= remoteQueue.removeFirst().size
                }
            } else {
                micQueue.addLast(pcm); micBuffered += pcm.size
                while (micBuffered > MAX_BUFFER_SAMPLES && micQueue.isNotEmpty()) {
                    micBuffered -= micQueue.removeFirst().size
                }
            }
        }
    }

    private fun startWriter() {
        writerThread = Thread {
            // Frames fall due every 20 ms from the start, so the time spent mixing and writing is
            // not added to each wait and the file keeps up with real time.
            var due = System.nanoTime()
            while (_state.value.active) {
                val mic = take(isMic = true)
                val remote = take(isMic = false)
                // If a side has nothing queued, take returns zeros for it, so one silent side
                // still lets the other be written on time.
                val mixed = ShortArray(FRAME_SAMPLES)
                for (i in mixed.indices) {
                    // Short plus Short gives an Int in Kotlin, so the sum cannot wrap before it is
                    // clamped. For example, 30000 + 10000 = 40000 becomes 32767.
                    mixed[i] = (mic[i] + remote[i]).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
                synchronized(lock) { output?.let { writePcm(it, mixed) } }
                // Sleeping until the next frame is due paces the writer at one frame per 20 ms of
                // wall-clock time, whatever the input rate; a late frame is written without a wait.
                due += 20_000_000L
                val wait = (due - System.nanoTime()) / 1_000_000
                if (wait > 0) runCatching { Thread.sleep(wait) }
            }
        }.apply { name = "call-recorder"; isDaemon = true; start() }
    }

    /** Pop up to one frame from a queue; the missing tail is silence (zeros). */
    private fun take(isMic: Boolean): ShortArray {
        val frame = ShortArray(FRAME_SAMPLES)
        var filled = 0
        synchronized(lock) {
            val queue = if (isMic) micQueue else remoteQueue
            while (filled < FRAME_SAMPLES && queue.isNotEmpty()) {
                val head = queue.first()
                val count = minOf(FRAME_SAMPLES - filled, head.size)
                head.copyInto(frame, filled, 0, count)
                filled += count
                // If a chunk is only partly used, it is replaced by a copy of its rest. For
                // example, with 1440 samples in the head and 960 needed, 480 samples stay queued.
                if (count == head.size) queue.removeFirst()
                else queue[0] = head.copyOfRange(count, head.size)
            }
            // The counter is lowered by the samples actually copied and kept non-negative.
            if (isMic) micBuffered = (micBuffered - filled).coerceAtLeast(0)
            else remoteBuffered = (remoteBuffered - filled).coerceAtLeast(0)
        }
        return frame
    }

    private fun startTimer() {
        timerJob = scope.launch {
            while (isActive && _state.value.active) {
                delay(1000)
                // The flag is checked again after the delay, so a stop during the wait adds no
                // extra second.
                if (!_state.value.active) break
                _state.update { it.copy(seconds = it.seconds + 1) }
            }
        }
    }

    /** Downmix interleaved PCM16 to mono, resampling to 48 kHz by picking the nearest earlier sample. */
    private fun pcm16ToMono(data: ByteArray, channels: Int, sampleRate: Int): ShortArray {
        // For example, 10 ms of 44.1 kHz stereo is 1764 bytes: 1764 / 2 / 2 gives 441 frames.
        val totalFrames = data.size / 2 / channels
        if (totalFrames <= 0) return ShortArray(0)
        // 441 frames at 44100 Hz become 441 × 48000 / 44100 = 480 output frames. At least one
        // frame is produced for any non-empty input.
        val outFrames = if (sampleRate == SAMPLE_RATE) totalFrames
                        else ((totalFrames.toLong() * SAMPLE_RATE) / sampleRate).toInt().coerceAtLeast(1)
        val out = ShortArray(outFrames)
        fun sampleAt(frame: Int, ch: Int): Int {
            val index = (frame * channels + ch) * 2
            // The low byte is masked. The high byte keeps its sign when shifted, so the result is
            // the signed 16-bit value.
            return (data[index].toInt() and 0xFF) or (data[index + 1].toInt() shl 8)
        }
        for (j in 0 until outFrames) {
            // The source index is floored. Output 479 maps to 479 × 44100 / 48000 = 440, and at 16
            // kHz each source frame is repeated three times.
            val srcFrame = if (sampleRate == SAMPLE_RATE) j
                           else ((j.toLong() * sampleRate) / SAMPLE_RATE).toInt().coerceAtMost(totalFrames - 1)
            var mono = 0
            for (ch in 0 until channels) mono += sampleAt(srcFrame, ch)
            // Integer division averages the channels, truncating toward zero.
            out[j] = (mono / channels).toShort()
        }
        return out
    }

    private fun writePcm(raf: RandomAccessFile, block: ShortArray) {
        val bytes = ByteArray(block.size * 2)
        for (i in block.indices) {
            val s = block[i].toInt()
            bytes[i * 2] = (s and 0xFF).toByte()
            bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
        }
        raf.write(bytes)
        // Called only inside synchronized(lock), which keeps dataBytes consistent with the header
        // that stop writes.
        dataBytes += bytes.size
    }

    private fun writeHeader(raf: RandomAccessFile, dataLength: Long) {
        val sampleRate = SAMPLE_RATE
        val channels = 1
        val bits = 16
        val byteRate = sampleRate * channels * bits / 8
        raf.seek(0)
        raf.writeBytes("RIFF")
        // The RIFF size is the file length minus 8, that is, 36 + data. Ten seconds of audio is
        // 960000 data bytes, so the field is 960036.
        raf.writeLeInt((36 + dataLength).toInt())
        raf.writeBytes("WAVE")
        raf.writeBytes("fmt ")
        raf.writeLeInt(16)               // PCM chunk size
        raf.writeLeShort(1)              // PCM
        raf.writeLeShort(channels)
        raf.writeLeInt(sampleRate)
        raf.writeLeInt(byteRate)
        // This is the block align: 2 bytes per mono 16-bit frame. The byte rate above works out to
        // 96000.
        raf.writeLeShort(channels * bits / 8)
        raf.writeLeShort(bits)
        raf.writeBytes("data")
        raf.writeLeInt(dataLength.toInt())
        // The pointer is left at the start of the data, so writes that follow append PCM rather
        // than overwrite the header.
        raf.seek(44)
    }

    /**
     * RandomAccessFile's own writeInt and writeShort are big-endian, but WAV needs the low byte
     * first, so bytes are written one at a time.
     */
    private fun RandomAccessFile.writeLeInt(v: Int) { write(v and 0xFF); write((v shr 8) and 0xFF); write((v shr 16) and 0xFF); write((v shr 24) and 0xFF) }
    private fun RandomAccessFile.writeLeShort(v: Int) { write(v and 0xFF); write((v shr 8) and 0xFF) }
}
