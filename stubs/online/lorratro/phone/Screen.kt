/*
 * STAND-IN of the phone's screen and finger, on Robolectric: finds what the app's windows show (their
 * Compose semantics), touches it with real touch events, and lets the phone's main thread and clock run.
 * Used by the start command and the tests; the app runs on its own dispatchers, as on a phone.
 */
package online.lorratro.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalComposeUiApi::class)
object Screen {
    /** Lets the app run for that long: its main thread, its frames, its background work. */
    fun settle(seconds: Double = 0.3) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Robolectric runs no layout pass of its own: lay out what the frame composed, as a phone would.
            windows().flatMap { composeViews(it) }.forEach { it.measureAndLayoutForTest() }
        } while (System.currentTimeMillis() < end)
    }

    /** Waits (at most that long) until the screen shows the text; true when it does. */
    fun waitFor(text: String, seconds: Double = 10.0): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            if (find(text) != null) return true
            settle(0.1)
        }
        return false
    }

    /** The texts of every window, the screen first, then any dialog or menu above it. */
    fun texts(): List<List<String>> = roots().map { (_, root) -> texts(root) }


    fun shows(text: String) = find(text) != null

    fun click(text: String) = touch(node(text)) { view, at -> tap(view, at) }

    fun doubleClick(text: String) = touch(node(text)) { view, at -> tap(view, at); settle(0.05); tap(view, at) }

    fun longClick(text: String) = touch(node(text)) { view, at ->
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, at)
        settle(0.8)
        send(view, down, MotionEvent.ACTION_UP, at)
    }

    /** A finger put on the text, held, moved by (dx, dy) pixels in steps, then lifted. */
    fun drag(text: String, dx: Float, dy: Float, hold: Boolean = true) = touch(node(text)) { view, at ->
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, at)
        settle(if (hold) 0.8 else 0.02)
        for (step in 1..10) {
            send(view, down, MotionEvent.ACTION_MOVE, Offset(at.x + dx * step / 10, at.y + dy * step / 10))
            settle(0.02)
        }
        send(view, down, MotionEvent.ACTION_UP, Offset(at.x + dx, at.y + dy))
    }

    /** Types into the field whose label (or hint) is that text, replacing what it held. */
    fun type(label: String, text: String) {
        val field = all().firstOrNull { (_, node) ->
            SemanticsActions.SetText in node.config && label in texts(node).joinToString(" ")
        }?.second ?: error("aucun champ « $label » à l’écran")
        onMain { field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text)) }
        settle()
    }

    /** Draws every window (dialogs centred above the screen, which is dimmed) into a PNG file. */
    fun picture(file: File) {
        val views = windows()
        val screen = views.first()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        onMain {
            val canvas = Canvas(bitmap)
            views.forEachIndexed { index, view ->
                canvas.save()
                if (index > 0) {
                    canvas.drawColor(Color.argb(110, 0, 0, 0))
                    val at = IntArray(2).also { view.getLocationOnScreen(it) }
                    canvas.translate(at[0].toFloat(), at[1].toFloat())
                }
                view.draw(canvas)
                canvas.restore()
            }
        }
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun find(text: String, index: Int = 0): Pair<View, SemanticsNode>? =
        all().filter { (_, node) -> own(node).any { it == text || it == "($text)" } }.getOrNull(index)

    private fun node(text: String): Pair<View, SemanticsNode> {
        val index = text.substringAfter('#', "1").toInt() - 1
        return find(text.substringBefore('#'), index) ?: error("rien ne montre « ${text.substringBefore('#')} » à l’écran")
    }

    private fun touch(target: Pair<View, SemanticsNode>, gesture: (View, Offset) -> Unit) {
        val (view, node) = target
        val bounds = node.boundsInRoot
        gesture(view, bounds.center)
        settle()
    }

    private fun tap(view: View, at: Offset) {
        val down = SystemClock.uptimeMillis()
        send(view, down, MotionEvent.ACTION_DOWN, at)
        settle(0.02)
        send(view, down, MotionEvent.ACTION_UP, at)
    }

    private fun send(view: View, down: Long, action: Int, at: Offset) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
        onMain { view.dispatchTouchEvent(event) }
        event.recycle()
    }

    private fun onMain(block: () -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "le doigt agit depuis le fil principal" }
        block()
    }

    private fun all(): List<Pair<View, SemanticsNode>> = roots().flatMap { (view, root) -> flatten(root).map { view to it } }

    // Nodes that take no room on the screen (laid out nowhere) are not shown.
    private fun flatten(node: SemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { flatten(it) }

    private fun own(node: SemanticsNode) = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" },
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
    ).filter { it.isNotBlank() }.distinct()

    private fun texts(node: SemanticsNode): List<String> = own(node) + node.children.flatMap { texts(it) }

    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).filter { it.isShown }
    }

    /** Each Compose view of each window, with its root node; touches go to that view, in its coordinates. */
    private fun roots(): List<Pair<View, SemanticsNode>> =
        windows().flatMap { window -> composeViews(window).map { it.view to it.semanticsOwner.unmergedRootSemanticsNode } }

    private fun composeViews(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
