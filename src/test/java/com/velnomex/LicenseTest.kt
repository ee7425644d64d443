/*
 * Checks the licence screen. Activation validates the Ref ID before any request is sent and shows
 * the server's refusal, and both purchase buttons open the store page.
 */
package com.velnomex

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseTest {

    @Test
    fun emptyRefIdSendsNothingAndARefusedOneShowsTheRefusal() {
        var requests = 0
        // Answers as the licence stand-in does: every Ref ID is refused.
        val server = UiDriver.server("/license/activate" to {
            requests++
            403 to """{"activated":false,"message":"Ref ID tidak terdaftar."}""".toByteArray()
        })
        try {
            val ui = UiDriver.start()
            ui.click("Aktivasi Lisensi")
            ui.waitFor("Ref ID belum diisi.")
            // The empty Ref ID is stopped on the device, so the route's counter is still zero.
            assertEquals(0, requests)
            // The empty string picks the Ref ID field by its current, empty content.
            ui.type("", "REF-123")
            ui.click("Aktivasi Lisensi")
            ui.waitFor("Ref ID tidak terdaftar.")
            assertEquals(1, requests)
            ui.waitFor("Lisensi belum aktif")
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun bothPurchaseButtonsOpenTheStorePage() {
        val ui = UiDriver.start()
        for (button in listOf("Beli Lisensi", "BELI LISENSI DISINI")) {
            ui.click(button)
            // nextStartedActivity takes the intent off the queue, so each round checks the one
            // that its own click started.
            val intent = shadowOf(ui.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(ui.activity.getString(R.string.license_store_url), intent.dataString)
        }
    }
}
