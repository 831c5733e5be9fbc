package online.lorratro.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale

private fun readMode(modeState: MutableState<CalendarMode>): CalendarMode {
    return modeState.value
}

private fun writeMode(modeState: MutableState<CalendarMode>, mode: CalendarMode) {
    modeState.value = mode
}

private fun readSlot(slotState: MutableState<CalendarTouchSlot>): CalendarTouchSlot {
    return slotState.value
}

private fun writeSlot(slotState: MutableState<CalendarTouchSlot>, slot: CalendarTouchSlot) {
    slotState.value = slot
}

@Composable
internal fun calendarPaneContent(
    rows: List<Any>,
    vertical: ScrollState,
    horizontal: ScrollState,
    select: (LocalDate) -> Unit,
    modeState: MutableState<CalendarMode>,
    day: LocalDate,
    move: (Int) -> Unit,
    motion: CalendarPageMotion,
    createSlot: MutableState<CalendarTouchSlot>,
    days: List<LocalDate>,
    header: (Any, Any) -> Unit,
    french: Locale,
    create: (Any, Any, Any) -> Unit,
    edit: (Any) -> Unit,
    delete: (Any) -> Unit,
    conflict: (Any) -> Unit,
    complete: (Any) -> Unit,
    waiting: Set<Any>,
    boxScope: BoxWithConstraintsScope,
) {
    // Never narrower than 360dp; otherwise the available width minus 32dp. At 300dp this gives
    // 360dp, at 500dp it gives 468dp.
    val controlsWidth = maxOf(360.dp, boxScope.maxWidth - 32.dp)
    val mode = readMode(modeState)
    val pageWidth = when (mode) {
        // Seven 105dp columns need at least 735dp, so a narrower pane scrolls horizontally instead
        // of squeezing the columns.
        CalendarMode.Month -> maxOf(controlsWidth, 105.dp * 7)
        // Seven 105dp columns plus 44dp need at least 779dp.
        CalendarMode.Week -> maxOf(controlsWidth, 44.dp + (105.dp * 7))
        else -> controlsWidth
    }
    CalendarTouchLayer(
        events = rows,
        mode = readMode(modeState),
        vertical = vertical,
        horizontal = horizontal,
        move = { shiftDate(select, day, modeState, it) },
        fling = move,
        publishSlot = { writeSlot(createSlot, it) },
        motion = motion,
    ) { touchState ->
        calendarPaneTouchContent(motion, vertical, horizontal, pageWidth, controlsWidth, days, header, day, french, select, modeState, create, rows, edit, delete, conflict, complete, waiting, touchState)
    }
}

// Moves the selected date by the given number of pages in the current mode.
private fun shiftDate(
    select: (LocalDate) -> Unit,
    day: LocalDate,
    modeState: MutableState<CalendarMode>,
    direction: Int,
) {
    // The mode is read when the shift happens, not when the lambda was built. Any mode other than
    // Day or Month steps by whole weeks.
    val target = when (readMode(modeState)) {
        CalendarMode.Day -> day.plusDays(direction.toLong())
        CalendarMode.Month -> day.plusMonths(direction.toLong())
        else -> day.plusWeeks(direction.toLong())
    }
    select(target)
}
