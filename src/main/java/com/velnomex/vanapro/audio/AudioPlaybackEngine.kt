/*
 * Wraps one ExoPlayer that plays a single URI at a time, either once or repeating. playUri builds
 * the player on demand through initialize, and every control call then acts on that shared
 * instance through safe calls, so calls made before it exists or after release do nothing. release
 * drops the instance, so the next playUri builds a fresh one.
 */
package com.velnomex.vanapro.audio

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer

/**
 * AudioPlaybackEngine — low-latency ExoPlayer wrapper for VANAPRO.
 * Handles loop playback, pause/resume, and volume control.
 */
class AudioPlaybackEngine(private val context: Context) {

    private var exoPlayer: ExoPlayer? = null

    fun initialize() {
        // This guard makes initialize idempotent, so playUri can call it before every track
        // without rebuilding the player or stacking listeners.
        if (exoPlayer != null) return

        // Low-latency buffer config
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                500,  // min buffer
                1500, // max buffer
                250,  // buffer for playback
                500   // buffer for playback after rebuffer
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        exoPlayer = ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .build()
            .apply {
                repeatMode = Player.REPEAT_MODE_OFF
                addListener(object : Player.Listener {
                    // With repeat-one set, the player loops instead of reaching STATE_ENDED, so
                    // the callback fires only for tracks started without looping. The callback is
                    // read when the event arrives, so assigning it after initialize still works.
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_ENDED) {
                            Log.d(TAG, "[VANA_AUDIO] Track completed")
                            onTrackCompleted?.invoke()
                        }
                    }
                })
            }

        Log.d(TAG, "[VANA_AUDIO] Initialized low-latency ExoPlayer engine")
    }

    var onTrackCompleted: (() -> Unit)? = null

    fun playUri(uri: Uri, isLoop: Boolean, volume: Float) {
        initialize()
        exoPlayer?.apply {
            setMediaItem(MediaItem.fromUri(uri))
            repeatMode = if (isLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            this.volume = volume
            prepare()
            play()
            Log.d(TAG, "[VANA_AUDIO] Playing $uri, loop=$isLoop, vol=$volume")
        }
    }

    fun pause() {
        exoPlayer?.pause()
    }

    fun resume() {
        exoPlayer?.play()
    }

    fun stop() {
        exoPlayer?.stop()
        // Because the items are cleared after stopping, a later resume has nothing to play, and a
        // new track needs playUri.
        exoPlayer?.clearMediaItems()
    }

    fun setVolume(volume: Float) {
        exoPlayer?.volume = volume.coerceIn(0f, 1f)
    }

    fun setLoop(isLoop: Boolean) {
        exoPlayer?.repeatMode = if (isLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    fun getCurrentPositionUs(): Long {
        val ms = exoPlayer?.currentPosition ?: return 0L
        // Converts milliseconds to microseconds, so 1500 ms becomes 1 500 000. An unknown position
        // or a missing player yields 0.
        return if (ms == C.TIME_UNSET) 0L else ms * 1000L
    }

    fun isPlaying(): Boolean = exoPlayer?.isPlaying == true

    fun release() {
        exoPlayer?.release()
        exoPlayer = null
        Log.d(TAG, "[VANA_AUDIO] Released audio engine")
    }

    companion object {
        private const val TAG = "VANA_AUDIO"
    }
}
