/*
 * Captures the window and any showing dialog in one bitmap. The activity's decor view is drawn
 * first, then each dialog's own window is drawn centred over it, because dialogs sit in separate
 * windows.
 */
package com.velnomex

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test (surefire's default names leave it out): README's start command runs it to start
 * MainActivity as the launcher does, let the splash pass and save what shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {
    @Test
    fun start() {
        val ui = UiDriver.start()
        // A missing update dialog is not an error here: runCatching swallows the timeout, and the
        // shot is taken anyway after five seconds.
        runCatching { ui.waitUntil("the silent update check", 5000) { ShadowDialog.getShownDialogs().isNotEmpty() } }
        val screen = ui.activity.window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        screen.draw(canvas)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }.forEach {
            canvas.save()
            canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
            it.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
