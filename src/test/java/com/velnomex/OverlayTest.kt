/*
 * Checks the overlay settings. A dragged banner's position is stored and read back by a new
 * activity, and reset restores the default position. Tag and clock text must turn black on light
 * colours, and OverlayDesignSpec must return fixed sizes.
 */
package com.velnomex

import android.graphics.Color
import com.velnomex.vanapro.overlay.OverlayConfig
import com.velnomex.vanapro.overlay.OverlayDesignSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlayTest {

    @Test
    fun draggedBannerSurvivesANewActivityAndResetBringsItBack() {
        val ui = UiDriver.start()
        ui.click("Tampilkan Running Text")
        ui.drag("PROMO", 0f, 200f)
        // OverlayConfig.load reads what the drag stored, so the check covers the saving and not
        // just the screen.
        val moved = OverlayConfig.load(ui.activity)
        assertTrue(moved.runningTextEnabled)
        assertTrue(moved.bannerY > OverlayConfig().bannerY + 0.3f)

        val again = UiDriver.start()
        // The whole config must come back equal, so no other setting changed on the way to
        // storage.
        assertEquals(moved, OverlayConfig.load(again.activity))
        // Reset moves the clock and banner but must leave the running text switched on.
        again.click("Reset Posisi Jam & Banner Ke Atas")
        val reset = OverlayConfig.load(again.activity)
        assertEquals(OverlayConfig().bannerY, reset.bannerY)
        assertEquals(OverlayConfig().bannerX, reset.bannerX)
        assertTrue(reset.runningTextEnabled)
    }

    @Test
    fun contrastSwitchesToBlackJustAboveTheThreshold() {
        // Grey 141 has a luma of 0.553, grey 140 one of 0.549: the threshold is 0.55.
        val light = OverlayConfig(tagBgColor = Color.rgb(141, 141, 141), clockIconColor = Color.rgb(141, 141, 141))
        val dark = OverlayConfig(tagBgColor = Color.rgb(140, 140, 140), clockIconColor = Color.rgb(140, 140, 140))
        assertEquals(Color.BLACK, light.getTagTextColor())
        assertEquals(Color.BLACK, light.getClockDateTextColor())
        assertEquals(Color.WHITE, dark.getTagTextColor())
        assertEquals(Color.WHITE, dark.getClockDateTextColor())
    }

    @Test
    fun designSpecClampsScalesAndSizes() {
        // Both asserted clock sizes keep the same proportions: 188 × 5 = 940 and 44 × 5 = 220.
        assertEquals(188f to 44f, OverlayDesignSpec.getClockSize(0.1f))
        assertEquals(940f to 220f, OverlayDesignSpec.getClockSize(3f))
        assertEquals(1040f to 60f, OverlayDesignSpec.getBannerSize(1.5f, 0.5f))
        val (width, height) = OverlayDesignSpec.getBannerSize(0.1f, 5f)
        assertEquals(344f, width, 0.01f)
        assertEquals(208.8f, height, 0.01f)
    }
}
