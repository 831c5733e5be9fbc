/*
 * Maps touch points on the calendar to dates and minutes, and runs a drag that moves an item.
 * Composables attach region and grab modifiers, which record layout coordinates in token-keyed
 * maps and drop them on dispose. begin resolves an anchor slot and holds a copy of the item. The
 * caller moves point and calls update, which rebuilds the preview from the slot under point.
 * finish clears the drag and passes the preview to commit only when saving a hold marked as moved.
 */
package online.lorratro.app

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.max
import org.json.JSONObject

// Registered frame layout and live drag state for the touch calendar. Registrations are plain maps
// read by the touch pipeline, while drag preview remains ordinary Compose state.
class CalendarTouchState {
    /**
     * Keyed by a per-modifier token, so each layout pass overwrites its own entry; re-putting a
     * key keeps insertion order, which emptyAt's lastOrNull relies on.
     */
    val regions = LinkedHashMap<Any, CalendarTouchRegion>()
    val grabs = LinkedHashMap<Any, CalendarGrab>()
    var viewport: LayoutCoordinates? = null
    var rows = emptyList<Item>()
    var mode = CalendarMode.Week
    var held by mutableStateOf<CalendarHeld?>(null)
    var preview by mutableStateOf<Item?>(null)
    var point by mutableStateOf(Offset.Zero)
    var valid by mutableStateOf(false)
    /**
     * Incremented once per successful begin.
     */
    var generation = 0
    var edgeTolerance = 0f
    var navigate: (Int) -> Unit = {}
    var commit: (Item) -> Unit = {}
    var emptyHold: (CalendarTouchSlot) -> Unit = {}

    /**
     * Detached coordinates yield Rect.Zero, whose zero width makes slot skip that region.
     */
    fun bounds(c: LayoutCoordinates): Rect =
        if (c.isAttached) Rect(c.positionInRoot(), Size(c.size.width.toFloat(), c.size.height.toFloat())) else Rect.Zero

    fun slot(position: Offset, byDay: Boolean): CalendarTouchSlot? {
        val frame = viewport?.let { bounds(it) } ?: return null
        var point = position
        // While dragging, pull points just outside the viewport edges back inside it.
        if (held != null && position.x >= frame.left - edgeTolerance &&
            position.x <= frame.right + edgeTolerance) {
            // The max keeps the coerceIn range from inverting when the frame is under one pixel
            // wide. Example: frame 0..400 with tolerance 24 turns x=410 into 399.
            point = Offset(position.x.coerceIn(frame.left, max(frame.left, frame.right - 1f)), position.y)
        }
        // Holds outside a drag get no clamping, so a point off the viewport yields no slot.
        if (viewport?.let { bounds(it) }?.contains(point) != true) return null
        // Keeps regions whose vertical span covers the point, and only timed ones unless byDay. It
        // then picks the horizontally nearest region: distance is zero or negative inside and
        // positive outside. For a rect at 100..200, x=90 scores 10 and x=250 scores 50.
        val match = regions.values
            .filter { region ->
                val rect = bounds(region.coordinates)
                (byDay || region.timed) && rect.width > 0f && point.y >= rect.top && point.y < rect.bottom
            }
            .minByOrNull { region ->
                val rect = bounds(region.coordinates)
                max(rect.left - point.x, max(0f, point.x - rect.right))
            } ?: return null
        val rect = bounds(match.coordinates)
        // The minute is proportional to height: y 300 below the top of a 1440-pixel region gives
        // 300.0, clamped to 1439.
        val minute = if (!match.timed) 0.0 else
            (((point.y - rect.top) / (rect.bottom - rect.top)) * 1440f).toDouble().coerceIn(0.0, 1439.0)
        return CalendarTouchSlot(match.date, minute)
    }

    fun itemAt(point: Offset): Item? {
        val grab = grabs.values.lastOrNull { grab ->
            grab.coordinates.isAttached && grab.coordinates.boundsInRoot().contains(point)
        } ?: return null
        // Only editable items qualify: not deleted, not in conflict, not readOnly, and with a
        // span.
        return rows.firstOrNull { row ->
            row.id == grab.id && !row.deleted && !row.conflict && row.payload.optBoolean("readOnly").not() &&
                CalendarLayout.span(row) != null
        }
    }

    fun emptyAt(point: Offset): CalendarTouchSlot? {
        val frame = viewport?.let { bounds(it) } ?: return null
        if (!frame.contains(point)) return null
        // A point over any tile is never treated as empty.
        if (grabs.values.any { it.coordinates.isAttached && it.coordinates.boundsInRoot().contains(point) }) return null
        val region = regions.values
            .filter { it.coordinates.isAttached && bounds(it.coordinates).contains(point) }
            .lastOrNull() ?: return null
        val rect = bounds(region.coordinates)
        // Timed regions snap to 15-minute steps; all-day regions default to 09:00.
        val minute = if (!region.timed) 9 * 60 else
            ((((point.y - rect.top) / (rect.bottom - rect.top)) * 1440f) / 15f)
                .toInt().coerceIn(0, 95) * 15
        return CalendarTouchSlot(region.date, minute.toDouble())
    }

    fun begin(item: Item, position: Offset): Boolean {
        val byDay = mode == CalendarMode.Month || CalendarLayout.span(item)?.allDay == true
        val anchor = slot(position, byDay) ?: return false
        // The JSON round trip gives the held item its own payload object, so edits to the copy
        // leave the row's payload untouched.
        held = CalendarHeld(JSONObject(item.payload.toString()).let { item.copy(payload = it) }, anchor, byDay, position)
        generation++
        point = position
        update()
        return true
    }

    fun update() {
        val held = held ?: return
        val destination = slot(point, held.byDay)
        valid = destination != null
        // Shifts by whole days and, for timed drags, by minutes. An anchor of Monday 600 with a
        // destination of Wednesday 690 gives 2 days and +90 minutes.
        preview = destination?.let {
            CalendarMove.shifted(
                held.item,
                ChronoUnit.DAYS.between(held.anchor.date, it.date),
                if (held.byDay) 0.0 else (it.minute - held.anchor.minute).toDouble(),
                held.byDay,
            )
        }
    }

    fun finish(save: Boolean) {
        // Reads held and preview before clearing them, so commit still receives the last preview.
        val moving = held
        val item = preview
        held = null
        preview = null
        valid = false
        if (save && moving?.moved == true) item?.let { commit(it) }
    }

    fun grab(item: Item): Modifier = Modifier.composed {
        // The token survives recomposition, so the entry is replaced in place rather than
        // duplicated.
        val token = remember { Any() }
        DisposableEffect(token) { onDispose { grabs.remove(token) } }
        Modifier.onGloballyPositioned { grabs[token] = CalendarGrab(item.id, it) }
    }

    fun region(date: LocalDate, timed: Boolean = false): Modifier = Modifier.composed {
        val token = remember { Any() }
        DisposableEffect(token) { onDispose { regions.remove(token) } }
        Modifier.onGloballyPositioned { regions[token] = CalendarTouchRegion(date, timed, it) }
    }
}

// Layout coordinates of one draggable tile, keyed by its item's id.
data class CalendarGrab(val id: String, val coordinates: LayoutCoordinates)

// The item being dragged, the slot and root position where the hold began, and whether it has
// moved since.
class CalendarHeld(val item: Item, val anchor: CalendarTouchSlot, val byDay: Boolean, val origin: Offset, var moved: Boolean = false)
