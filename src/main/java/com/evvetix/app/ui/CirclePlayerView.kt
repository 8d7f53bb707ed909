/*
 * Plays a video file in a TextureView, creating a MediaPlayer when the surface appears and
 * releasing it when the surface is destroyed. The video size the player reports and the view's own
 * size feed one transform, which scales the video to cover the view and centers it.
 */
package com.evvetix.app.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import java.io.File

/** A looping, center-cropped MediaPlayer render of a video file. */
internal class CirclePlayerView(context: Context, private val file: File) :
    TextureView(context), TextureView.SurfaceTextureListener {

    private var player: MediaPlayer? = null
    private var videoWidth = 0
    private var videoHeight = 0

    init {
        // Registering itself lets the surface callbacks below drive the player's whole lifecycle.
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        val mp = MediaPlayer()
        player = mp
        runCatching {
            mp.setSurface(Surface(st))
            mp.setDataSource(file.absolutePath)
            mp.isLooping = true
            mp.setOnVideoSizeChangedListener { _, w, h ->
                videoWidth = w
                videoHeight = h
                applyCrop()
            }
            mp.setOnPreparedListener { it.start() }
            mp.prepareAsync()
        }.onFailure {
            player = null
            runCatching { mp.release() }
        }
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) = applyCrop()

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        player?.run {
            runCatching { stop() }
            runCatching { release() }
        }
        player = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit

    private fun applyCrop() {
        // Skips until both the video size and the laid-out view size are known, which also avoids
        // dividing by zero.
        if (videoWidth <= 0 || videoHeight <= 0 || width == 0 || height == 0) return
        // For a 1920x1080 video in a 300x300 view, scale = max(0.156, 0.278) = 0.278, giving about
        // 533x300. The view already stretches the video to its own 300x300, so the transform scales
        // that by 533/300 and 300/300 around the centre, and both sides are cropped evenly.
        val scale = maxOf(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        setTransform(Matrix().apply {
            setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f)
        })
    }
}
