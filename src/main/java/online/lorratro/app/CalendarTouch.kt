/*
 * Adds touch, keyboard and accessibility input to a calendar view. calendarOpen turns double taps,
 * Enter key releases and accessibility clicks into one open callback. CalendarTouchLayer wraps the
 * calendar content in a Box with two pointer handlers that share a CalendarTouchState: a
 * long-press handler that either reports an empty slot or holds an item while the finger moves,
 * and a horizontal swipe handler that pages when horizontal scrolling is already at an end. While
 * an item is held, a polling loop auto-scrolls and pages at the edges, and a floating label shows
 * the item's prospective start.
 */
package online.lorratro.app

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

fun Modifier.calendarOpen(id: String, open: () -> Unit): Modifier {
    return composed {
        // pointerInput is keyed only on id, so the gesture coroutine reads the latest open through
        // this state instead of restarting whenever the lambda changes.
        val currentOpen = rememberUpdatedState(open)
        pointerInput(id) { detectTapGestures(onDoubleTap = { currentOpen.value() }) }
            .semantics(mergeDescendants = true) { role = Role.Button; onClick(label = "Modifier") { currentOpen.value(); true } }
            .onKeyEvent {
                // Firing only on KeyUp gives one open per press, even when the key auto-repeats
                // while held.
                if (it.type == KeyEventType.KeyUp && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
                    currentOpen.value(); true
                } else false
            }
            .focusable()
    }
}

@Composable
fun CalendarTouchLayer(rows: List<Item>, mode: CalendarMode, vertical: ScrollState, horizontal: ScrollState,
    navigate: (Int) -> Unit, commit: (Item) -> Unit, emptyHold: (CalendarTouchSlot) -> Unit = {}, motion: CalendarPageMotion? = null,
    content: @Composable (CalendarTouchState) -> Unit) {
    // The state survives recomposition, and the assignments below refresh it on each composition,
    // so gesture coroutines keyed on state alone still see the current rows, mode and callbacks.
    val state = remember { CalendarTouchState() }
    val density = LocalDensity.current.density
    val haptic = LocalHapticFeedback.current
    state.edgeTolerance = 48f * density
    state.rows = rows
    state.mode = mode
    // Paging while an item is held skips the arrival animation; before layout the width falls back
    // to 0.
    val currentNavigate = remember(state, motion, navigate) {
        { direction: Int ->
            if (state.held == null) motion?.arrive(direction, state.viewport?.size?.width?.toFloat() ?: 0f)
            navigate(direction)
        }
    }
    state.navigate = currentNavigate
    state.commit = commit
    state.emptyHold = emptyHold
    // A mode change, or leaving composition, drops any held item without committing.
    DisposableEffect(mode) { onDispose { state.finish(false) } }
    // While an item is held: scroll near the top/bottom edges and page after resting at a side edge.
    LaunchedEffect(state.held) {
        var edge = 0
        var since = 0L
        while (state.held != null) {
            delay(40)
            val held = state.held ?: break
            // Ticks are skipped until the viewport has been laid out.
            val bounds = state.viewport?.let { state.bounds(it) } ?: continue
            val point = state.point
            // Horizontally the point may lie up to edgeTolerance outside the bounds, but
            // vertically it must be inside.
            if (point.x >= bounds.left - state.edgeTolerance && point.x <= bounds.right + state.edgeTolerance &&
                point.y >= bounds.top && point.y < bounds.bottom) {
                if (held.moved) {
                    // Scrolls 12 dp per 40 ms tick within 42 dp of the top or bottom, but only
                    // once the item has moved, so a long press near an edge does not scroll at
                    // once.
                    if (point.y < bounds.top + 42f * density) vertical.scrollTo((vertical.value - 12f * density).toInt())
                    else if (point.y > bounds.bottom - 42f * density) vertical.scrollTo((vertical.value + 12f * density).toInt())
                }
                val now = SystemClock.uptimeMillis()
                val direction = when {
                    point.x < bounds.left + 32f * density -> -1
                    point.x > bounds.right - 32f * density -> 1
                    else -> 0
                }
                if (direction != 0) {
                    // Entering a 32 dp side zone starts the clock; after resting there over 750 ms
                    // the view pages and the clock restarts, so paging repeats roughly every 750
                    // ms until the point leaves the zone.
                    if (edge != direction) { edge = direction; since = now }
                    else if (now - since > 750L) { held.moved = true; state.navigate(direction); since = now }
                } else edge = 0
            } else edge = 0
            // This runs on every tick even without pointer movement, so scroll and page changes
            // made above are picked up.
            state.update()
        }
    }
    Box(Modifier.fillMaxSize().clipToBounds().onGloballyPositioned { state.viewport = it }
        .pointerInput(state) {
        awaitEachGesture {
            // requireUnconsumed = false lets a long press start even when a child already consumed
            // the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            motion?.reset()
            // Adding the viewport's root position puts touch points in the same root coordinates
            // as the viewport-derived bounds used elsewhere.
            val bounds = state.viewport?.positionInRoot() ?: Offset.Zero
            val item = state.itemAt(bounds + down.position)
            val empty = if (item == null) state.emptyAt(bounds + down.position) else null
            if (item == null && empty == null) return@awaitEachGesture
            val start = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
            if (item == null) {
                // Bumping generation stops the swipe handler, which captured the old value at its
                // own down, from paging during this press.
                state.generation++
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                state.emptyHold(empty!!)
                // Every change is consumed until all fingers lift, so nothing else reacts to the
                // rest of this press.
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    event.changes.forEach { it.consume() }
                    if (event.changes.none { it.pressed }) break
                }
                return@awaitEachGesture
            }
            if (!state.begin(item, bounds + start.position)) return@awaitEachGesture
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val pressedPointers = event.changes.count { it.pressed }
                // A second finger cancels the hold without committing.
                if (pressedPointers > 1) { state.finish(false); break }
                val current = event.changes.firstOrNull { it.id == start.id } ?: break
                if (current.isConsumed) { state.finish(false); break }
                val held = state.held ?: break
                state.point = bounds + current.position
                // Movement beyond 4 dp marks the item as moved; at density 2.75 that is 11 px.
                if ((state.point - held.origin).getDistance() > 4f * density) held.moved = true
                current.consume()
                state.update()
                // Lifting the finger commits; the finally block still calls finish(false) on every
                // exit, including coroutine cancellation.
                if (!current.pressed) { state.finish(true); break }
            }
            } finally { state.finish(false) }
        }
    }
        .pointerInput(state) {
        awaitEachGesture {
            // The down is taken in the Initial pass, but moves are read in the Final pass, so
            // consumption by children is visible here.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val start = down.position
            motion?.reset()
            val initialScroll = horizontal.value
            val maximumScroll = horizontal.maxValue
            val initialGeneration = state.generation
            var multiTouch = false
            var finished = false
            try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Final)
                if (event.changes.count { it.pressed } > 1) multiTouch = true
                val current = event.changes.firstOrNull { it.id == down.id } ?: break
                val delta = current.position - start
                // A leftward swipe (negative dx) pages forward (+1), and a rightward one pages
                // back.
                val direction = if (delta.x < 0) 1 else -1
                // Paging needs one finger, no long press since the down, and a mostly horizontal
                // move. Horizontal scroll must also already sit within 1 px of the end being
                // pushed against. For example, dx = -100 and dy = 50 pass, since 100 > 75, giving
                // direction 1, but only if initialScroll >= maxValue - 1.
                val paging = !multiTouch && initialGeneration == state.generation &&
                    abs(delta.x) > abs(delta.y) * 1.5 &&
                    if (direction < 0) initialScroll <= 1 else initialScroll >= maximumScroll - 1
                if (current.pressed) {
                    // While the finger is down the page motion follows dx, or is held at 0 when
                    // the move does not qualify as paging.
                    motion?.pull(if (paging) delta.x else 0f, state.viewport?.size?.width?.toFloat() ?: 0f)
                    continue
                }
                if (current.isConsumed || !paging) break
                // Releasing beyond 70 dp pages. Any shorter or disqualified release lets the
                // finally block call release.
                if (abs(delta.x) > 70f * density) { finished = true; state.navigate(direction) }
                break
            }
            } finally { if (!finished) motion?.release() }
        }
    }, Alignment.TopStart) {
        content(state)
        // The label is drawn above the content only while an item is held.
        state.held?.let { held ->
            val bounds = state.viewport?.let { state.bounds(it) } ?: Rect.Zero
            val point = state.point - bounds.topLeft
            // The label uses the preview span when one exists, otherwise the held item's own span.
            // An invalid position shows the fixed cancel text instead of a date.
            val span = CalendarLayout.span(state.preview ?: held.item)!!
            // The label sits 110 dp left of and 82 dp above the finger, clamped so its 232 dp
            // maximum width stays inside the viewport. At density 2 with point.x = 100 px, 100 −
            // 220 = −120, which clamps to 0.
            Text((if (state.valid) span.start.format(DateTimeFormatter.ofPattern(if (span.allDay) "EEE dd.MM" else "EEE dd.MM HH:mm")) else "Hors du calendrier · annuler") + "\n" + held.item.payload.optString("title"), Modifier.offset { IntOffset((point.x - 110f * density).roundToInt().coerceIn(0, max(0, (bounds.width - 232f * density).toInt())), max(0, (point.y - 82f * density).roundToInt())) }
                .widthIn(max = 232.dp).background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                .border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(10.dp)).padding(12.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
        }
    }
}
