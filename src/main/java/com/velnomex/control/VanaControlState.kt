package com.velnomex.control

import android.net.Uri

/**
 * Data class holding all control state for the video, audio, clock and running-text settings.
 * All fields have defaults.
 */
data class VanaControlState(
    // Video transformation
    val isMirror: Boolean = false,
    val isFlip: Boolean = false,
    val rotationDegrees: Int = 0,

    // Media looping & volume
    val isLoopVideo: Boolean = true,
    val isLoopAudio: Boolean = true,
    val videoVolume: Float = 1.0f,
    val audioVolume: Float = 0.8f,

    // Digital clock overlay
    val isClockEnabled: Boolean = true,
    val clockScale: Float = 1.0f,

    // Running text (running banner)
    val isRunningTextEnabled: Boolean = true,
    val text1: String = "LIVE",
    val text2: String = "Selamat Datang di Live Streaming",
    val speedPxPerSec: Float = 90f,
    val bannerWidthScale: Float = 1.0f,
    val bannerHeightScale: Float = 1.0f,

    // Current media
    val currentVideoUri: Uri? = null,
    val currentVideoName: String = "",
    val currentAudioUri: Uri? = null,
    val currentAudioName: String = "",

    // Audio state
    val isAudioPlaying: Boolean = false,

    // Virtual camera state
    val isVirtualCameraActive: Boolean = false
)
