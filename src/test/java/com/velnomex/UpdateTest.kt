/*
 * Runs the update flow end to end against a local manifest server. It covers the splash, an
 * offered update through download, install permission and install, the outcomes with no update and
 * no server, and ApkDownloader and ApkInstaller on their own. The installed build shows as 1.0.0,
 * and the manifest route sets the offered versionCode: manifest(1) is not above the installed
 * code, and manifest(2) is.
 */
package com.velnomex

import android.content.Intent
import android.provider.Settings
import com.velnomex.update.ApkDownloader
import com.velnomex.update.ApkInstaller
import com.velnomex.update.DownloadState
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A built package is read for each test instance; it is served as the download, and its size
     * is checked.
     */
    private val apk = File("target/update/vanacam-update.apk").readBytes()
    private var server: com.sun.net.httpserver.HttpServer? = null

    @After
    fun stop() {
        // Stopping the server in @After frees the fixed port even when an assertion fails
        // mid-test.
        server?.stop(0)
    }

    private fun manifest(versionCode: Int) = "/update.json" to {
        // versionName follows the code, so manifest(2) shows as 1.0.2.
        200 to """{"versionCode":$versionCode,"versionName":"1.0.$versionCode","downloadUrl":"http://localhost:8765/u.apk"}""".toByteArray()
    }

    @Test
    fun startShowsSplashThenMainScreen() {
        // launch does not wait for the splash, so the splash title shows first and the main
        // screen's button is not there yet.
        val ui = UiDriver.launch()
        assertTrue(ui.has("VANACAM"))
        assertFalse(ui.has("Cek Update"))
        ui.waitFor("Cek Update")
    }

    @Test
    fun offeredUpdateDownloadsAndAsksForInstallPermission() {
        // The package comes slowly enough for the progress dialog to be seen.
        server = UiDriver.server(manifest(2), "/u.apk" to { Thread.sleep(1000); 200 to apk })
        val ui = UiDriver.start()
        ui.click("Cek Update")
        ui.waitFor("Versi baru: 1.0.2")
        assertTrue(ui.has("Versi saat ini: 1.0.0"))
        ui.click("Update Sekarang")
        ui.waitFor("Mengunduh Update")
        ui.waitFor("Izin Instalasi")
        ui.click("Izinkan")
        val settings = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.velnomex", settings.dataString)

        // Back from Settings with the permission granted: onResume hands the package to the installer.
        shadowOf(ui.activity.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming replays the return from Settings; the next started activity must
        // then be the package viewer with the APK MIME type.
        ui.controller.pause().resume()
        val install = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun checksWithoutUpdateOrServerReportTheirOutcome() {
        server = UiDriver.server(manifest(1))
        val ui = UiDriver.start()
        ui.click("Cek Update")
        ui.waitFor("sudah menggunakan versi terbaru")
        ui.click("OK")
        // With the server stopped, the connection is refused, which checkForUpdate reports as a
        // failure; setting server to null keeps @After from stopping it again.
        server!!.stop(0)
        server = null
        ui.click("Cek Update")
        ui.waitFor("Gagal memeriksa pembaruan")
    }

    @Test
    fun downloaderCompletesAndReportsHttpErrors() {
        server = UiDriver.server("/u.apk" to { 200 to apk })
        val ui = UiDriver.start()
        val states = mutableListOf<DownloadState>()
        // Progress is reported on the main thread, so the download runs beside it while the test idles it.
        fun download(url: String) = GlobalScope.async { ApkDownloader(ui.activity).downloadApk(url) { states += it } }
            .also { job -> ui.waitUntil("download") { job.isCompleted } }.getCompleted()
        // getCompleted needs the job to be finished, which waitUntil has ensured, and returns
        // downloadApk's file or null.
        val file = download("http://localhost:8765/u.apk")
        assertEquals(DownloadState.Completed(file!!.absolutePath), states.last())
        assertEquals(apk.size.toLong(), file.length())
        // The server has no route for /missing, so the JDK server answers 404; downloadApk returns
        // null and its last state is an Error.
        assertNull(download("http://localhost:8765/missing"))
        assertTrue(states.last() is DownloadState.Error)
    }

    // Accepting this app's package is covered by the update flow above: FileProvider caches its paths
    // per authority across Robolectric tests, so one test hands a package to the installer.
    @Test
    fun installerRefusesMissingAndNonPackageFiles() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val installer = ApkInstaller(context)
        // A file never written counts as missing and plain text as an invalid package; neither
        // starts an activity.
        assertEquals("File update tidak ditemukan atau kosong.", installer.validateAndInstallApk(File(context.cacheDir, "none.apk")))
        val bad = File(context.cacheDir, "bad.apk").apply { writeText("not a package") }
        assertEquals("File update bukan paket Android yang valid.", installer.validateAndInstallApk(bad))
        assertNull(shadowOf(context).nextStartedActivity)
    }
}
