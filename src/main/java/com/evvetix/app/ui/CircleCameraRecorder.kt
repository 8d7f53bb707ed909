/*
 * Records a short video with audio from the device camera into an MP4 in the cache directory,
 * while showing a live preview in a TextureView. Calling start opens the front camera if there is
 * one, or else the first camera. Once the camera is open, configure prepares a MediaRecorder and a
 * capture session that sends frames to both the preview and the recorder, then starts recording.
 * All camera callbacks run on the main looper, and the camera, session, recorder and output file
 * are kept in shared fields until stop. Calling stop releases everything and returns the file with
 * its metadata, or deletes the file and returns null.
 */
package com.evvetix.app.ui

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import java.io.File
import kotlin.math.abs

internal class CircleCameraRecorder(
    private val context: Context,
) {
    /**
     * Holds the recorded file, its duration in milliseconds and its video frame size in pixels.
     * The duration comes from the file's metadata when it can be read, or else from the wall-clock
     * time since recording began.
     */
    data class Result(
        val file: File,
        val durationMs: Long,
        val width: Int,
        val height: Int,
    )

    private val manager = context.getSystemService(CameraManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * Set from elapsedRealtime only after mediaRecorder.start succeeds, and it stays 0 until then.
     */
    private var startedAt = 0L

    fun start(
        previewTexture: TextureView,
        onReady: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val cameraManager = manager
        if (cameraManager == null) {
            onError("Камера недоступна")
            return
        }
        val cameraIds = runCatching { cameraManager.cameraIdList.toList() }
            .getOrDefault(emptyList())
        if (cameraIds.isEmpty()) {
            onError("Камера не найдена")
            return
        }
        // Prefer the front camera, otherwise the first one available
        val cameraId = cameraIds.firstOrNull { id ->
            runCatching {
                // A camera whose characteristics cannot be read counts as not front-facing, so it
                // can still be picked as the fallback.
                cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            }.getOrDefault(false)
        } ?: cameraIds.first()

        val opened = runCatching {
            cameraManager.openCamera(
                cameraId,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(device: CameraDevice) {
                        configure(cameraManager, device, previewTexture, onReady, onError)
                    }

                    override fun onDisconnected(device: CameraDevice) {
                        device.close()
                        onError("Камера отключилась")
                    }

                    override fun onError(device: CameraDevice, code: Int) {
                        device.close()
                        onError("Ошибка камеры ($code)")
                    }
                },
                handler,
            )
        }
        // openCamera can throw right away, for example without camera permission. Errors that
        // happen after the camera opens come through the callbacks instead.
        opened.exceptionOrNull()?.let { onError(it.message ?: "Не удалось открыть камеру") }
    }

    private fun configure(
        cameraManager: CameraManager,
        device: CameraDevice,
        textureView: TextureView,
        onStarted: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // The device is stored before anything can fail, so stop can close it even if configure
        // returns early.
        camera = device
        try {
            val characteristics = cameraManager.getCameraCharacteristics(device.id)
            val streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val videoSize = chooseSize(
                streamMap?.getOutputSizes(MediaRecorder::class.java)?.toList().orEmpty()
            )
            // The texture stays null until the TextureView's surface is available. In that case
            // the camera is left open and only an error is reported.
            val texture = textureView.surfaceTexture
            if (texture == null) {
                onError("Предпросмотр камеры ещё не готов")
                return
            }
            texture.setDefaultBufferSize(videoSize.width, videoSize.height)
            val previewSurface = Surface(texture)
            // The name includes the current time in milliseconds, so each recording gets its own
            // cache file.
            val file = File(context.cacheDir, "circle-${System.currentTimeMillis()}.mp4")
            outputFile = file
            // From API 31 (S) the recorder is built with a Context, and the no-argument
            // constructor is deprecated.
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // MediaRecorder needs its setters in this order: sources, then output format, then
            // encoders and their settings, then the output file, and prepare last. Its surface
            // only exists after prepare.
            mediaRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                setVideoSize(videoSize.width, videoSize.height)
                setVideoFrameRate(30)
                setVideoEncodingBitRate(2_000_000)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(64_000)
                setOrientationHint(orientationHint(characteristics))
                setOutputFile(file.absolutePath)
                prepare()
            }
            recorder = mediaRecorder
            val recorderSurface = mediaRecorder.surface
            // The session must list every surface that a request will later target, which here are
            // the preview surface and the recorder surface.
            device.createCaptureSession(
                listOf(previewSurface, recorderSurface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(configuredSession: CameraCaptureSession) {
                        session = configuredSession
                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                            addTarget(previewSurface)
                            addTarget(recorderSurface)
                            set(
                                CaptureRequest.CONTROL_MODE,
                                CameraMetadata.CONTROL_MODE_AUTO,
                            )
                        }.build()
                        // If the repeating request fails, the failure is ignored and recording is
                        // still attempted. The encoder would then get no frames.
                        runCatching { configuredSession.setRepeatingRequest(request, null, handler) }
                        // The recorder starts only after the session is configured, so its surface
                        // already receives frames.
                        runCatching { mediaRecorder.start() }
                            .onSuccess {
                                startedAt = SystemClock.elapsedRealtime()
                                onStarted()
                            }
                            .onFailure { onError(it.message ?: "Не удалось начать запись") }
                    }

                    override fun onConfigureFailed(configuredSession: CameraCaptureSession) {
                        onError("Камера не настроена для записи")
                    }
                },
                handler,
            )
        } catch (error: Throwable) {
            onError(error.message ?: "Ошибка камеры")
        }
    }

    /**
     * Reads the shared state and clears it before the release calls, so a second call finds no
     * recorder and returns null.
     */
    fun stop(discard: Boolean): Result? {
        val mediaRecorder = recorder
        val file = outputFile
        val duration = SystemClock.elapsedRealtime() - startedAt
        recorder = null
        outputFile = null
        var stopped = false
        if (mediaRecorder != null) {
            // MediaRecorder.stop throws if no valid data was written, for example when stop comes
            // right after start. In that case stopped stays false and the file is discarded.
            runCatching { mediaRecorder.stop() }.onSuccess { stopped = true }
            runCatching { mediaRecorder.reset() }
            runCatching { mediaRecorder.release() }
        }
        runCatching { session?.close() }
        session = null
        runCatching { camera?.close() }
        camera = null
        // The file is deleted whenever the caller asks for it, the recorder did not stop cleanly,
        // or the file is missing or empty.
        if (discard || !stopped || file == null || !file.exists() || file.length() == 0L) {
            file?.delete()
            return null
        }
        val metadata = videoInfo(file)
        return Result(
            file = file,
            // A duration the metadata lacks reads as 0, and the wall-clock time stands in for it.
            durationMs = metadata?.first?.takeIf { it > 0 } ?: duration,
            width = metadata?.second ?: 0,
            height = metadata?.third ?: 0,
        )
    }

    /** Releases the camera and recorder, deleting an unfinished recording. */
    fun release() {
        stop(discard = true)
    }

    /**
     * Each candidate gets a score equal to its distance from 4:3 plus a tenth of its width. For
     * example, 640x480 scores 0+64=64, 1280x960 scores 0+128=128, and 1920x1080 scores
     * 1440+192=1632, so 640x480 wins. If no size is at least 480 on both sides, all sizes are
     * scored.
     */
    private fun chooseSize(sizes: List<Size>): Size {
        if (sizes.isEmpty()) return Size(640, 480)
        // Closest to 4:3 among sizes of at least 480x480, smaller widths preferred
        return sizes
            .filter { it.width >= 480 && it.height >= 480 }
            .ifEmpty { sizes }
            .minByOrNull { abs(it.width * 3 - it.height * 4) + it.width / 10 }
            ?: sizes.first()
    }

    /**
     * Works out the rotation to store in the MP4 so that players show the video upright. With no
     * sensor value, it assumes 90.
     */
    private fun orientationHint(characteristics: CameraCharacteristics): Int {
        val sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        val displayRotation = runCatching {
            context.getSystemService(WindowManager::class.java).defaultDisplay.rotation
        }.getOrDefault(Surface.ROTATION_0)
        val display = when (displayRotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val front = characteristics.get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT
        // A front camera with sensor 270 on a display rotated 90 gets (270+90)%360=0. A back
        // camera with sensor 90 and display 90 gets (90-90+360)%360=0.
        return if (front) (sensor + display) % 360 else (sensor - display + 360) % 360
    }

    /**
     * Returns duration, width and height in that order. Any field that is missing or unparsable
     * becomes 0, and a file that cannot be opened gives null.
     */
    private fun videoInfo(file: File): Triple<Long, Int, Int>? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            Triple(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull() ?: 0,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull() ?: 0,
            )
        } catch (_: Throwable) {
            null
        } finally {
            // The retriever is released on every path, including when setDataSource throws.
            runCatching { retriever.release() }
        }
    }
}
