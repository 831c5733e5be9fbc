/*
 * STAND-IN of the phone's screen and finger, on Robolectric: finds what the app's windows show (their
 * Compose semantics), touches it with real touch events, and lets the phone's main thread and clock run.
 * Used by the start command and the tests; the app runs on its own dispatchers, as on a phone.
 */
package online.lorratro.phone

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalComposeUiApi::class)
object Screen {
    /** The screens the app started, which the phone opened. */
    val opened = mutableListOf<ActivityController<out Activity>>()

    /** Lets the app run for that long: its main thread, its frames, its background work. */
    fun settle(seconds: Double = 0.3) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        // Frames come with the clock (one a millisecond, so a step lays out fully): an open popup
        // asks for one every frame, and Robolectric's immediate frames would never let the looper go idle.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Robolectric runs no layout pass of its own: lay out what the frame composed, as a phone would.
            windows().flatMap { composeViews(it) }.forEach { it.measureAndLayoutForTest() }
            // The phone opens the screens the app starts (Robolectric only notes them), above the others,
            // and closes those that finish.
            // Another app's page (a view intent) is only told: this phone has no browser.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
                if (it.component == null) println("  ouvre ${it.action} ${it.dataString}")
                else opened += Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup()
            }
            opened.filter { it.get().isFinishing }.forEach { opened -= it.pause().stop().destroy() }
        } while (System.currentTimeMillis() < end)
    }

    /** Waits (at most that long) until some text on the screen holds that text; true when it does. */
    fun waitFor(text: String, seconds: Double = 10.0): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            if (shows(text)) return true
            settle(0.1)
        }
        return false
    }

    /** The texts of every window, the screen first, then any dialog or menu above it. */
    fun texts(): List<List<String>> = roots().map { (_, root) -> texts(root) }


    fun shows(text: String) = texts().flatten().any { text in it }

    /** Clicks what shows the text, through its click action (as accessibility does), else with a tap. */
    fun click(text: String) = touch(node(text)) { view, at ->
        val clickable = generateSequence(node(text).second) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
        if (clickable == null) tap(view, at) else onMain { clickable.config[SemanticsActions.OnClick].action?.invoke() }
    }

    /** Taps the checkbox that stands beside the text (its label, or the card it is on), once it shows whole. */
    fun tick(text: String) {
        node(text)
        touch(reveal { box(text) } ?: error("aucune case à côté de « $text »")) { v, at -> tap(v, at) }
    }

    // The checkbox laid out nearest the text, once the list around it no longer clips it (at its edges, its bounds are cut).
    private fun box(text: String): Pair<View, SemanticsNode>? {
        val (view, label) = shown(text) ?: return null
        val box = (label.parent?.children.orEmpty() + label.parent?.parent?.children.orEmpty()).filter { SemanticsProperties.ToggleableState in it.config }
            .minByOrNull { kotlin.math.abs(it.positionInRoot.y + it.size.height / 2 - label.positionInRoot.y - label.size.height / 2) } ?: return null
        return (view to box).takeIf { box.boundsInRoot.width >= box.size.width - 1 && box.boundsInRoot.height >= box.size.height - 1 }
    }

    // Compose counts a second tap only 40 ms (of the phone's clock) or more after the first: let 100 ms pass.
    fun doubleClick(text: String) = touch(node(text)) { view, at -> tap(view, at); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); tap(view, at) }

    /** A long press on the text, or (dx, dy) pixels away from its centre. */
    fun longClick(text: String, dx: Float = 0f, dy: Float = 0f) = touch(node(text)) { view, center ->
        val at = Offset(center.x + dx, center.y + dy)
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
        val field = reveal {
            all().firstOrNull { (view, node) -> SemanticsActions.SetText in node.config && label in texts(node).joinToString(" ") && visible(view, node) }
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
                    // A popup sits where its window asks; a dialog, centred.
                    val place = view.layoutParams as WindowManager.LayoutParams
                    if (place.x != 0 || place.y != 0) canvas.translate(place.x.toFloat(), place.y.toFloat())
                    else canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
                }
                view.draw(canvas)
                canvas.restore()
            }
        }
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun find(text: String, index: Int = 0): Pair<View, SemanticsNode>? =
        all().filter { (view, node) -> own(node).any { it == text || it == "($text)" } && visible(view, node) }.getOrNull(index)

    // Laid out, and at least partly inside its window (a list composes some rows it has not placed yet).
    private fun visible(view: View, node: SemanticsNode) = node.layoutInfo.isPlaced &&
        node.boundsInRoot.let { !it.isEmpty && it.right > 0 && it.bottom > 0 && it.left < view.width && it.top < view.height }

    private fun node(text: String): Pair<View, SemanticsNode> =
        reveal { shown(text) } ?: error("rien ne montre « ${text.substringBefore('#')} » à l’écran")

    // What shows the text (TEXT#2: the second that does).
    private fun shown(text: String) = find(text.substringBefore('#'), text.substringAfter('#', "1").toInt() - 1)

    /** Looks for something, scrolling the screen's lists down, then up, as a finger would, until it shows. */
    private fun <T> reveal(look: () -> T?): T? {
        val end = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < end) {
            look()?.let { return it }
            settle(0.1)
        }
        for (direction in listOf(1f, -1f)) {
            repeat(20) {
                val (_, list) = all().lastOrNull { (_, node) ->
                    SemanticsActions.ScrollBy in node.config && SemanticsProperties.VerticalScrollAxisRange in node.config
                } ?: return null
                val before = list.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.value?.invoke()
                onMain { list.config[SemanticsActions.ScrollBy].action?.invoke(0f, direction * list.size.height * 0.6f) }
                // The list scrolls with an animation; a touch before it ends only stops it.
                settle(0.6)
                look()?.let { return it }
                if (before == list.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.value?.invoke()) return@repeat
            }
        }
        return null
    }

    private fun touch(target: Pair<View, SemanticsNode>, gesture: (View, Offset) -> Unit) {
        val (view, node) = target
        // A person waits for a greyed-out control to come back before touching it, and for a
        // window that just opened to be laid out.
        settle(0.1)
        val end = System.currentTimeMillis() + 5_000
        while (generateSequence(node) { it.parent }.any { SemanticsProperties.Disabled in it.config } && System.currentTimeMillis() < end) settle(0.1)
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
