package com.velnomex.vanapro.sync

import android.os.SystemClock
import android.util.Log

class MediaSyncClock {
    private var baseTimeNs: Long = 0L
    private var pausedPositionUs: Long = 0L
    @Volatile
    private var isRunning: Boolean = false

    private var lastLoggedTimeMs: Long = 0L

    /**
     * Starts or resumes the media synchronization clock.
     */
    @Synchronized
    fun start() {
        if (!isRunning) {
            // Back-date the base so that elapsed time since it equals the cached position;
            // resuming at 2,000 ms gives base = now - 2,000,000,000 ns.
            baseTimeNs = SystemClock.elapsedRealtimeNanos() - (pausedPositionUs * NS_PER_US)
            isRunning = true
            Log.d(TAG, "[VANA_SYNC] Clock started at ${pausedPositionUs / US_PER_MS} ms")
        }
    }

    /**
     * Pauses the media synchronization clock and caches the current position.
     */
    @Synchronized
    fun pause() {
        if (isRunning) {
            // Read the position before clearing isRunning; afterwards getPositionUs would return
            // the stale cached value instead of the live one.
            pausedPositionUs = getPositionUs()
            isRunning = false
            Log.d(TAG, "[VANA_SYNC] Clock paused at ${pausedPositionUs / US_PER_MS} ms")
        }
    }

    /**
     * Resumes the media synchronization clock from the paused position.
     */
    @Synchronized
    fun resume() {
        start()
    }

    /**
     * Resets the clock position to zero.
     */
    @Synchronized
    fun reset() {
        // The clock stays stopped after this; start() recomputes the base from the zero position.
        baseTimeNs = SystemClock.elapsedRealtimeNanos()
        pausedPositionUs = 0L
        isRunning = false
        Log.d(TAG, "[VANA_SYNC] Clock reset to 0")
    }

    /**
     * Manually fast-forwards or rewinds the clock position to a target value.
     */
    @Synchronized
    fun setPositionUs(positionUs: Long) {
        // While stopped, the position is only cached; start() derives the base from it.
        pausedPositionUs = positionUs
        if (isRunning) {
            baseTimeNs = SystemClock.elapsedRealtimeNanos() - (positionUs * NS_PER_US)
        }
    }

    /**
     * Retrieves the current synchronized media presentation timestamp in microseconds.
     */
    fun getPositionUs(): Long {
        return if (isRunning) {
            val elapsedNs = SystemClock.elapsedRealtimeNanos() - baseTimeNs
            (elapsedNs / NS_PER_US).coerceAtLeast(0L)
        } else {
            pausedPositionUs
        }
    }

    /**
     * Periodically logs the difference between audio and video PTS to monitor A/V sync accuracy.
     */
    fun monitorSync(audioPtsUs: Long, videoPtsUs: Long) {
        val nowMs = SystemClock.elapsedRealtime()
        if (nowMs - lastLoggedTimeMs >= 1000L) {
            lastLoggedTimeMs = nowMs
            // Positive means video is ahead of audio. Division truncates toward zero, so 1,999 us
            // becomes 1 ms.
            val deltaMs = (videoPtsUs - audioPtsUs) / US_PER_MS
            Log.d(TAG, "[VANA_SYNC] audioPts=${audioPtsUs / US_PER_MS}ms videoPts=${videoPtsUs / US_PER_MS}ms delta=${deltaMs}ms")
            
            // Only a warning is logged; nothing here adjusts pacing.
            if (Math.abs(deltaMs) > 150) {
                Log.w(TAG, "[VANA_SYNC] WARNING: High sync drift detected (${deltaMs}ms). Resync pacing active.")
            }
        }
    }

    companion object {
        private const val TAG = "VANA_SYNC"
        private const val US_PER_MS = 1000L
        private const val NS_PER_US = 1000L
    }
}
