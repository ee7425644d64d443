/*
 * Finds Compose content by walking the view trees of the activity window and of every showing
 * dialog, lays it out, and flattens its semantics trees into one list. find matches a substring of
 * a node's text or editable text. click, type, pick and drag act on the first match, then run a
 * frame so the UI catches up. The companion starts MainActivity with Compose's dispatcher reset
 * and serves fixed HTTP routes on one local port.
 */
package com.velnomex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Drives the Compose UI of the activity and its dialogs without ui-test, through the semantics tree. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class UiDriver(val controller: ActivityController<MainActivity>) {
    val activity: Activity get() = controller.get()

    /**
     * Walks the views depth-first; a Compose root is not searched further, because its content
     * comes from its semantics.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

    /**
     * Measuring and laying out each root first makes the semantics reflect any state changed since
     * the last frame.
     */
    fun nodes(): List<SemanticsNode> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap { composeRoots(it) }.onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.rootSemanticsNode.tree() }

    /**
     * Text parts are joined with ", " and any editable text is appended, so find can match either.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text } +
        (config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    /**
     * A substring match in which the first node in tree order wins, and the activity comes before
     * the dialogs.
     */
    fun find(text: String) = nodes().firstOrNull { it.text().contains(text) }

    fun has(text: String) = find(text) != null

    /** Advances the main looper (and real time, for work on other threads) until the condition holds. */
    fun waitUntil(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper's clock 50 ms, then sleeps 10 ms of real time so work on
            // other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(10)
        }
        // On timeout the failure lists every visible non-empty text, to show what the screen held.
        fail("timed out waiting for $what; showing: " + nodes().map { it.text() }.filter { it.isNotEmpty() })
    }

    /** Runs what is due on the main thread through the next frame, where layout happens. */
    fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun waitFor(text: String) = waitUntil("\"$text\"") { has(text) }

    fun click(text: String) {
        // fail throws, so the cast to Nothing lets the elvis operator yield a non-null node.
        val node = find(text) ?: fail("no \"$text\"") as Nothing
        node.config[SemanticsActions.OnClick].action!!.invoke()
        frame()
    }

    /** Types into the text field that now holds current. */
    fun type(current: String, value: String) {
        val node = nodes().firstOrNull {
            SemanticsActions.SetText in it.config && it.config.getOrNull(SemanticsProperties.EditableText)?.text == current
        } ?: fail("no field holding \"$current\"") as Nothing
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frame()
    }

    /** Answers the picker that the button starts with the given file, as the system picker would. */
    fun pick(button: String, uri: Uri) {
        click(button)
        val started = shadowOf(activity).nextStartedActivityForResult
        // Feeds RESULT_OK with the URI back to the activity, the way a picker returns its choice.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        frame()
    }

    /** Drags the element showing text by (dx, dy) pixels with real touch events, scrolled on screen first. */
    fun drag(text: String, dx: Float, dy: Float) {
        val scroll = nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy]
        // Scrolls by the node's current y minus 50, which brings it to about 50 pixels from the
        // top before the touches.
        scroll.action!!.invoke(0f, (find(text) ?: fail("no \"$text\"") as Nothing).positionInRoot.y - 50f)
        frame()
        val node = find(text)!!
        // Touches go only to the activity's first Compose root, so dialogs are not reached.
        val view = composeRoots(activity.window.decorView).first() as View
        val start = node.boundsInRoot.center
        // Event time is 16 ms a step, and each of the ten steps covers a tenth of the move: with a
        // dy of 200, step 5 sits 100 pixels down.
        fun send(action: Int, step: Int) = view.dispatchTouchEvent(
            MotionEvent.obtain(0, step * 16L, action, start.x + dx * step / 10, start.y + dy * step / 10, 0)
        )
        send(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, 10)
        frame()
    }

    companion object {
        /** Starts MainActivity as the launcher does. */
        fun launch(): UiDriver {
            // Compose keeps one main-thread dispatcher for the JVM: a dispatch it posted when Robolectric
            // emptied the looper after the last test would block it for good, so its flags start clear.
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
            // Both flags are private, so reflection clears them on the shared instance.
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
                AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
            }
            return UiDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
        }

        /** Starts MainActivity and waits until the splash has given way to the main screen. */
        fun start(): UiDriver = launch().apply { waitFor("Cek Update") }

        /** A local HTTP server on the port that strings.xml names; each route answers (status, body). */
        fun server(vararg routes: Pair<String, () -> Pair<Int, ByteArray>>): HttpServer =
            HttpServer.create(InetSocketAddress("localhost", 8765), 0).apply {
                // The server was bound to the fixed port when it was created, so only one server
                // can exist at a time: tests stop theirs, or the next create fails to bind.
                routes.forEach { (path, answer) ->
                    createContext(path) { exchange ->
                        val (code, body) = answer()
                        // The length is sent up front; with an empty body, a zero length would
                        // switch the JDK server to chunked encoding.
                        exchange.sendResponseHeaders(code, body.size.toLong())
                        exchange.responseBody.use { it.write(body) }
                    }
                }
                start()
            }
    }
}
