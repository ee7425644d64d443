/*
 * Drives the media controls through the UI: the rotation steps, the virtual camera's need for a
 * video, and audio playback ending once looping is off. The audio test writes its own WAV file to
 * the cache and hands it over as a picked file.
 */
package com.velnomex

import android.net.Uri
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaTest {

    @Test
    fun rotateCyclesThroughFourQuarterTurns() {
        val ui = UiDriver.start()
        // Four quarter turns wrap from 270 back to 0.
        for (degrees in listOf(90, 180, 270, 0)) {
            ui.click("Putar +90\u00b0")
            assertTrue(ui.has("Rotasi: $degrees\u00b0"))
        }
    }

    @Test
    fun virtualCameraNeedsAVideoThenGoesLiveAndStops() {
        val ui = UiDriver.start()
        ui.click("Mulai Virtual Camera")
        assertTrue(ui.has("Pilih video terlebih dahulu"))
        assertFalse(ui.has("\u25cf LIVE"))
        ui.pick("Pilih Video", Uri.fromFile(File(ui.activity.cacheDir, "materi.mp4")))
        assertTrue(ui.has("Video: materi.mp4"))
        ui.click("Mulai Virtual Camera")
        assertTrue(ui.has("\u25cf LIVE"))
        ui.click("Stop Virtual Camera")
        assertFalse(ui.has("\u25cf LIVE"))
        assertTrue(ui.has("Mulai Virtual Camera"))
    }

    @Test
    fun audioPlaysToItsEndAndThePlayStateTurnsOff() {
        val ui = UiDriver.start()
        // A quarter second of 16-bit mono PCM silence at 8 kHz, as a WAV file.
        val samples = ByteArray(4000)
        val wav = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).apply {
                // Writes value as size bytes, lowest byte first as WAV requires; write keeps only
                // the low eight bits of each shift.
                fun le(value: Int, size: Int) = (0 until size).forEach { write(value shr (8 * it)) }
                writeBytes("RIFF"); le(36 + samples.size, 4); writeBytes("WAVEfmt "); le(16, 4); le(1, 2); le(1, 2)
                // Format 1 is PCM: one channel, 8000 samples a second, 16000 bytes a second (8000
                // × 2), 2-byte blocks and 16 bits, so the 4000 data bytes last 0.25 s.
                le(8000, 4); le(16000, 4); le(2, 2); le(16, 2); writeBytes("data"); le(samples.size, 4); write(samples)
            }
        }.toByteArray()
        val file = File(ui.activity.cacheDir, "suara.wav").apply { writeBytes(wav) }
        ui.pick("Pilih Audio", Uri.fromFile(file))
        // Looping, the track never ends; with the loop turned off, its end turns the play state off.
        ui.click("Mainkan")
        // Twenty rounds move the looper's clock 1 s, well past the 0.25 s track, so the state can
        // only hold because the track loops.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            assertTrue(ui.has("Audio diputar"))
        }
        ui.click("Loop Audio")
        ui.waitFor("Audio berhenti")
    }
}
