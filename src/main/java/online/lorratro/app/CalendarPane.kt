/*
 * Draws a calendar screen with day, week, month and list modes and lets the user navigate it, open
 * items, move them and create new ones. CalendarPane owns the state: the saved mode, the pending
 * creation slot, both scroll positions and the page motion. It also works out which dates are
 * visible. calendarPaneContent sizes the page from the available width and wraps CalendarPaneBody
 * in CalendarTouchLayer, which reports page navigation, dropped items (to move) and holds on empty
 * space (to the creation slot). A non-null slot opens a dialog whose two buttons clear the slot
 * and then call create. The timed grid uses one dp per minute, so vertical offsets in it are
 * minutes of the day.
 */
package online.lorratro.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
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

/**
 * The state is nullable so it can also be cleared, but this helper only ever stores a slot, which
 * makes the creation dialog in CalendarPane appear.
 */
private fun writeSlot(slotState: MutableState<CalendarTouchSlot?>, slot: CalendarTouchSlot) {
    slotState.value = slot
}

@Composable
internal fun calendarPaneContent(
    rows: List<Item>,
    vertical: ScrollState,
    horizontal: ScrollState,
    select: (LocalDate) -> Unit,
    modeState: MutableState<CalendarMode>,
    day: LocalDate,
    move: (Item) -> Unit,
    motion: CalendarPageMotion,
    createSlot: MutableState<CalendarTouchSlot?>,
    days: List<LocalDate>,
    header: @Composable () -> Unit,
    french: Locale,
    create: (String, LocalDate, Int) -> Unit,
    edit: (Item) -> Unit,
    delete: (Item) -> Unit,
    conflict: (Item) -> Unit,
    complete: (Item) -> Unit,
    waiting: Set<String>,
    boxScope: BoxWithConstraintsScope,
) {
    // The 32.dp matches the 16.dp horizontal padding on each side in CalendarPaneBody. For
    // example, a 400.dp box gives 368.dp. A 300.dp box still gives 360.dp, which is wider than the
    // screen, so the body scrolls horizontally.
    val controlsWidth = maxOf(360.dp, boxScope.maxWidth - 32.dp)
    val mode = readMode(modeState)
    // Month and Week need room for seven 105.dp columns: 735.dp for Month, and 779.dp for Week
    // once the 44.dp hour column is added. With 368.dp of controls, both take the fixed width. The
    // remaining modes, such as Day and List, just use controlsWidth.
    val pageWidth = when (mode) {
        CalendarMode.Month -> maxOf(controlsWidth, 105.dp * 7)
        CalendarMode.Week -> maxOf(controlsWidth, 44.dp + (105.dp * 7))
        else -> controlsWidth
    }
    // The body's < and > buttons call touch.navigate rather than shiftDate, so paging always goes
    // through this layer. Drops are passed to move, and holds on empty space become the creation
    // slot.
    CalendarTouchLayer(
        rows = rows,
        mode = readMode(modeState),
        vertical = vertical,
        horizontal = horizontal,
        navigate = { shiftDate(select, day, modeState, it) },
        commit = move,
        emptyHold = { writeSlot(createSlot, it) },
        motion = motion,
    ) { touchState ->
        CalendarPaneBody(motion, vertical, horizontal, pageWidth, controlsWidth, days, header, day, french, select, modeState, create, rows, edit, delete, conflict, complete, waiting, touchState)
    }
}

// Moves the selected date by the given number of pages in the current mode.
private fun shiftDate(
    select: (LocalDate) -> Unit,
    day: LocalDate,
    modeState: MutableState<CalendarMode>,
    direction: Int,
) {
    // The step size follows the mode, and every mode not listed, such as Week and List, steps by
    // weeks. plusMonths clamps to the last valid day, so one month after a 31st in a 30-day month
    // lands on the 30th.
    val target = when (readMode(modeState)) {
        CalendarMode.Day -> day.plusDays(direction.toLong())
        CalendarMode.Month -> day.plusMonths(direction.toLong())
        else -> day.plusWeeks(direction.toLong())
    }
    select(target)
}

@Composable
fun CalendarPane(
    rows: List<Item>,
    day: LocalDate,
    select: (LocalDate) -> Unit,
    edit: (Item) -> Unit,
    delete: (Item) -> Unit,
    conflict: (Item) -> Unit,
    complete: (Item) -> Unit,
    create: (String, LocalDate, Int) -> Unit,
    waiting: Set<String> = emptySet(),
    header: @Composable () -> Unit = {},
    move: (Item) -> Unit = {},
) {
    // The mode survives configuration changes and starts in Week. The creation slot below uses
    // plain remember, so an open dialog is not restored after recreation.
    val modeState = rememberSaveable { mutableStateOf(CalendarMode.Week) }
    var mode by modeState
    val slotState = remember { mutableStateOf<CalendarTouchSlot?>(null) }
    var createSlot by slotState
    val verticalScroll = rememberScrollState()
    val horizontalScroll = rememberScrollState()
    val motion = rememberCalendarPageMotion()
    val french = Locale.FRENCH
    // Jours affichés : le jour seul, la semaine, ou six semaines à partir de celle du premier du mois.
    val days = when (mode) {
        CalendarMode.Day -> listOf(day)
        CalendarMode.Month -> {
            // The 42 days fill the six rows of seven that the month grid builds with chunked(7).
            // The first day is whatever CalendarLayout.week returns for the 1st of the month.
            val first = CalendarLayout.week(day.withDayOfMonth(1))
            (0L..41L).map { first.plusDays(it) }
        }
        else -> {
            // Week mode, and List mode, which also lands in this branch, show seven consecutive
            // days starting from CalendarLayout.week(day).
            val first = CalendarLayout.week(day)
            (0L..6L).map { first.plusDays(it) }
        }
    }

    // This is keyed on mode only. It runs on first composition and after every mode change,
    // returning the page to the top-left with no leftover motion offset. Changing the day alone
    // does not reset the scroll.
    LaunchedEffect(mode) {
        motion.reset()
        verticalScroll.scrollTo(0)
        horizontalScroll.scrollTo(0)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The BoxWithConstraints scope is passed on so calendarPaneContent can read maxWidth when
        // sizing the page.
        calendarPaneContent(rows, verticalScroll, horizontalScroll, select, modeState, day, move, motion, slotState, days, header, french, create, edit, delete, conflict, complete, waiting, this)
    }

    // The dialog exists exactly while a slot is set. Dismissing it, the Fermer button and both
    // create buttons all return the slot to null.
    createSlot?.let { slot ->
        AlertDialog(
            onDismissRequest = { createSlot = null },
            confirmButton = {},
            dismissButton = { TextButton({ createSlot = null }) { Text("Fermer") } },
            title = { Text("Nouveau point horaire") },
            text = {
                val label =
                    slot.date
                        .atTime(slot.minute.toInt() / 60, slot.minute.toInt() % 60)
                        .format(DateTimeFormatter.ofPattern("EEEE d MMMM · HH:mm", Locale.FRENCH))
                Column {
                    Text(label)
                    TextButton({
                        // onCreateEvent and onCreateTask clear the slot, so either choice closes the
                        // dialog.
                        onCreateEvent(create, slot, slotState)
                    }) {
                        Text("Créer un point horaire")
                    }
                    // Créer un engagement creates kind "task", while the button above, Créer un
                    // point horaire, creates kind "event".
                    TextButton({ onCreateTask(create, slot, slotState) }) {
                        Text("Créer un engagement")
                    }
                }
            },
        )
    }
}

// Scrollable body of the calendar pane: navigation and mode controls, then the grid
// of the current mode. Dragging a tile (touch.held) disables scrolling.
@Composable
private fun CalendarPaneBody(
    motion: CalendarPageMotion,
    vertical: ScrollState,
    horizontal: ScrollState,
    pageWidth: Dp,
    controlsWidth: Dp,
    days: List<LocalDate>,
    header: @Composable () -> Unit,
    day: LocalDate,
    french: Locale,
    select: (LocalDate) -> Unit,
    modeState: MutableState<CalendarMode>,
    create: (String, LocalDate, Int) -> Unit,
    rows: List<Item>,
    edit: (Item) -> Unit,
    delete: (Item) -> Unit,
    conflict: (Item) -> Unit,
    complete: (Item) -> Unit,
    waiting: Set<String>,
    touch: CalendarTouchState,
) {
    var mode by modeState
    // The page motion is applied as a graphics-layer translation, so it shifts the whole body
    // without a new layout. Both scrolls are disabled while touch.held is non-null, so dragging a
    // tile does not also scroll the page.
    val bodyModifier = Modifier
        .fillMaxSize()
        .graphicsLayer { translationX = motion.offset }
        .verticalScroll(vertical, enabled = touch.held == null)
        .horizontalScroll(horizontal, enabled = touch.held == null)
    Column(
        bodyModifier,
        horizontalAlignment = Alignment.Start,
    ) {
        // The extra 32.dp is used up by the 16.dp padding on each side, leaving exactly pageWidth
        // for the grid. This mirrors the subtraction used when controlsWidth was computed.
        Column(
            modifier = Modifier
                .width(pageWidth + 32.dp)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // The controls keep controlsWidth even when the grid is wider, so they stay about one
            // viewport wide.
            Column(
                modifier = Modifier.width(controlsWidth),
                verticalArrangement = Arrangement.Top,
            ) {
                header()
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    TextButton({ touch.navigate(-1) }) { Text("<") }
                    // In Day mode the title includes the day number; in every other mode it shows
                    // only the month and year.
                    Text(
                        day.format(
                            DateTimeFormatter.ofPattern(
                                if (mode == CalendarMode.Day) {
                                    "d MMMM uuuu"
                                } else {
                                    "MMMM uuuu"
                                },
                                french,
                            ),
                        ),
                        Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 17.sp,
                    )
                    // This jumps straight to today through select, without going through
                    // touch.navigate or shiftDate.
                    TextButton({ select(LocalDate.now()) }) { Text("Aujourd'hui") }
                    TextButton({ touch.navigate(1) }) { Text(">") }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // There is one chip per CalendarMode entry, in declaration order. Setting mode
                    // here triggers the LaunchedEffect in CalendarPane, which resets motion and
                    // scrolling.
                    CalendarMode.entries.forEach {
                        FilterChip(
                            mode == it,
                            { mode = it },
                            label = { Text(it.label, fontSize = 12.sp, maxLines = 1) },
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The quick buttons create on the selected day at 9 * 60 = 540 minutes, which
                    // is 09:00. They use the same kind strings as the creation dialog.
                    TextButton({ create("task", day, 9 * 60) }) { Text("Tâche") }
                    TextButton({ create("event", day, 9 * 60) }) { Text("Événement") }
                }
            }
            when (mode) {
                CalendarMode.Month -> {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The headers are fixed from Monday to Sunday, so they line up with the
                        // cells only if CalendarLayout.week yields a Monday.
                        listOf("Lun", "Mar", "Mer", "Jeu", "Ven", "Sam", "Dim").forEach { label ->
                            Text(
                                label,
                                Modifier
                                    .weight(1f)
                                    .wrapContentWidth(Alignment.CenterHorizontally),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // The IntrinsicSize.Min height, together with fillMaxHeight in each cell,
                    // makes every cell in a week row as tall as its tallest cell, with a floor of
                    // 110.dp.
                    days.chunked(7).forEach { week ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each cell is a touch region for its date, so drops and holds resolve
                            // to that date. Tapping the cell only selects the date, and the
                            // selected day gets a light tint.
                            week.forEach { date ->
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .then(touch.region(date))
                                        .heightIn(min = 110.dp)
                                        .border(
                                            0.5.dp,
                                            MaterialTheme.colorScheme.outlineVariant,
                                        )
                                        .background(if (date == day) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f) else Color.Transparent)
                                        .clickable { select(date) },
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // The day number both selects the date and switches to Day
                                    // mode. Dates outside the selected day's month are drawn in
                                    // the outline colour.
                                    TextButton(
                                        {
                                            select(date)
                                            mode = CalendarMode.Day
                                        },
                                        Modifier.height(30.dp),
                                        contentPadding = PaddingValues(2.dp),
                                    ) {
                                        Text(
                                            date.dayOfMonth.toString(),
                                            color = if (date.month == day.month) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
                                            fontSize = 12.sp,
                                        )
                                    }
                                    // The whole item list is filtered again for each of the 42
                                    // cells.
                                    val dayRows = rows.filter {
                                        CalendarLayout.onDay(it, date)
                                    }
                                    // At most three tiles per cell; the rest opens the day view.
                                    dayRows.take(3).forEach { item ->
                                        CalendarTile(
                                            item,
                                            edit,
                                            Modifier
                                                .fillMaxWidth()
                                                .then(touch.grab(item))
                                                .padding(1.dp),
                                            true,
                                        )
                                    }
                                    // Only overflow gets a button. With five items, three tiles
                                    // are shown and the button reads +2.
                                    if (dayRows.size > 3) {
                                        TextButton(
                                            {
                                                select(date)
                                                mode = CalendarMode.Day
                                            },
                                            contentPadding = PaddingValues(1.dp),
                                        ) {
                                            Text("+" + (dayRows.size - 3), fontSize = 10.sp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Below the month grid, the selected day's items are listed as full cards.
                    // key(item.id) keeps each card's composition attached to its item when the
                    // list changes.
                    Column(Modifier.width(controlsWidth)) {
                        Text(
                            day.format(DateTimeFormatter.ofPattern("EEEE d MMMM", french)),
                            Modifier.padding(vertical = 14.dp),
                            fontWeight = FontWeight.SemiBold,
                        )
                        rows.filter {
                            CalendarLayout.onDay(it, day)
                        }.forEach { item ->
                            key(item.id) {
                                TaskCard(
                                    item,
                                    { edit(item) },
                                    { delete(item) },
                                    { conflict(item) },
                                    { complete(item) },
                                    true,
                                    waiting.contains(item.id),
                                )
                            }
                        }
                    }
                }
                // In List mode, days comes from CalendarPane's seven-day branch, so this lists one
                // week, with each day's items sorted by id.
                CalendarMode.List -> days.forEach { date ->
                    Text(
                        date.format(DateTimeFormatter.ofPattern("EEEE d MMMM", french)),
                        Modifier.padding(top = 12.dp),
                        fontWeight = FontWeight.SemiBold,
                    )
                    val dayRows = rows.filter {
                        CalendarLayout.onDay(it, date)
                    }.sortedBy { it.id }
                    if (dayRows.isEmpty()) {
                        Text(
                            "Aucun rappel ni événement.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                    dayRows.forEach {
                        // The date is part of the key because an item that CalendarLayout.onDay
                        // matches on several dates would otherwise repeat a key.
                        key(date.toString() + it.id) {
                            TaskCard(
                                it,
                                { edit(it) },
                                { delete(it) },
                                { conflict(it) },
                                { complete(it) },
                                true,
                                waiting.contains(it.id),
                            )
                        }
                    }
                }
                else -> {
                    // 44.dp is the hour label column; the rest is shared by the days.
                    val columnWidth = (pageWidth - 44.dp) / days.size
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This spacer has the same width as the hour-label column, so the day
                        // headers sit above their columns.
                        Spacer(Modifier.width(44.dp))
                        days.forEach { date ->
                            TextButton(
                                {
                                    select(date)
                                    mode = CalendarMode.Day
                                },
                                Modifier.width(columnWidth),
                                contentPadding = PaddingValues(2.dp),
                            ) { Text(date.format(DateTimeFormatter.ofPattern("EEE d", french))) }
                        }
                    }
                    // The IntrinsicSize.Min height, together with fillMaxHeight in the columns,
                    // makes every day's all-day cell match the tallest one, with a floor of 30.dp.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 30.dp)
                            .height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            "Journée",
                            Modifier
                                .width(44.dp)
                                .padding(top = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 9.sp,
                        )
                        days.forEach { date ->
                            Column(
                                Modifier
                                    .width(columnWidth)
                                    .fillMaxHeight()
                                    .then(touch.region(date))
                                    .border(
                                        0.5.dp,
                                        MaterialTheme.colorScheme.outlineVariant,
                                    ),
                            ) {
                                // Only items whose span is marked allDay go here. An item with no
                                // span is excluded here, as the null check fails.
                                rows.filter {
                                    CalendarLayout.onDay(it, date) &&
                                        CalendarLayout.span(it)?.allDay == true
                                }.forEach { item ->
                                    CalendarTile(
                                        item,
                                        edit,
                                        Modifier
                                            .fillMaxWidth()
                                            .then(touch.grab(item))
                                            .padding(2.dp),
                                        true,
                                    )
                                }
                            }
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // There are 24 labels of 60.dp each, totalling 1440.dp, so each label
                        // lines up with its hour cell in the day columns.
                        Column(Modifier.width(44.dp)) {
                            (0..23).forEach {
                                Text(
                                    "%02d:00".format(it),
                                    Modifier
                                        .height(60.dp)
                                        .padding(top = 2.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 10.sp,
                                )
                            }
                        }
                        // One dp per minute: each day column is 24 * 60 dp tall.
                        days.forEach { date ->
                            Box(
                                Modifier
                                    .width(columnWidth)
                                    .height(1440.dp)
                                    .then(touch.region(date, true))
                                    .border(
                                        0.5.dp,
                                        MaterialTheme.colorScheme.outlineVariant,
                                    ),
                            ) {
                                (0..23).forEach {
                                    // Each hour cell is drawn as a bordered box at an offset of
                                    // hour × 60 dp, which draws the hour grid lines.
                                    Box(
                                        Modifier
                                            .offset(y = (it * 60).dp)
                                            .fillMaxWidth()
                                            .height(60.dp)
                                            .border(
                                                0.5.dp,
                                                MaterialTheme.colorScheme.outlineVariant,
                                            ),
                                    )
                                }
                                // Overlapping items share the column in lanes. With 3 lanes, lane
                                // 1 and a 105.dp column, a tile starts at 35.dp and is 35.dp wide.
                                // A 15-minute item is still drawn 24.dp tall. Items under 45
                                // minutes use the compact tile, and zIndex keeps tiles above the
                                // hour borders.
                                CalendarLayout.placements(rows, date).forEach { placement ->
                                    CalendarTile(
                                        placement.item,
                                        edit,
                                        Modifier
                                            .zIndex(1f)
                                            .offset(
                                                columnWidth * placement.lane / placement.lanes,
                                                placement.start.dp,
                                            )
                                            .width(columnWidth / placement.lanes)
                                            .height(maxOf(24, placement.end - placement.start).dp)
                                            .then(touch.grab(placement.item))
                                            .padding(1.dp),
                                        placement.end - placement.start < 45,
                                    )
                                }
                                // The current-time line is drawn only in today's column, at the
                                // minute of the day: 14:30 gives an offset of 870.dp.
                                if (date == LocalDate.now()) {
                                    Box(
                                        Modifier
                                            .offset(
                                                y = (
                                                    LocalTime.now().hour * 60 +
                                                        LocalTime.now().minute
                                                ).dp,
                                            )
                                            .fillMaxWidth()
                                            .height(2.dp)
                                            .background(MaterialTheme.colorScheme.primary),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // This gap leaves empty space below the last row at the end of the scroll.
            Spacer(Modifier.height(96.dp))
        }
    }
}

@Composable
private fun RowScope.CalendarDayHeader(date: LocalDate, french: Locale) {
    // The short weekday name uses the given locale. The day number turns primary when the date is
    // today.
    val label = date.format(DateTimeFormatter.ofPattern("EEE", french))
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, fontSize = 11.sp)
        Text(
            date.dayOfMonth.toString(),
            color = if (date == LocalDate.now()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

private fun setCalendarMode(modeState: MutableState<CalendarMode>, mode: CalendarMode) { modeState.value = mode }

/**
 * The selected view is stored in the mode state passed in, through setCalendarMode.
 */
private fun onViewSelected(view: CalendarMode, modeState: MutableState<CalendarMode>) =
    setCalendarMode(modeState, view)

/**
 * The slot is cleared before create runs, so the dialog is already closed whatever create does.
 * The minute is converted to Int for create.
 */
private fun onCreateTask(
    create: (String, LocalDate, Int) -> Unit,
    slot: CalendarTouchSlot,
    createSlot: MutableState<CalendarTouchSlot?>,
) {
    createSlot.value = null
    create("task", slot.date, slot.minute.toInt())
}

/**
 * This works the same way as onCreateTask but creates kind "event".
 */
private fun onCreateEvent(
    create: (String, LocalDate, Int) -> Unit,
    slot: CalendarTouchSlot,
    createSlot: MutableState<CalendarTouchSlot?>,
) {
    createSlot.value = null
    create("event", slot.date, slot.minute.toInt())
}

@Composable
private fun CalendarTile(
    item: Item,
    edit: (Item) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // optString returns an empty string for a missing key, so an item with no space key gets the
    // non-personal tint.
    val personal = item.payload.optString("space") == "personal"
    val tint = spaceTint(personal)
    // The tint fills the tile at 15% alpha and outlines it at 45%. edit is handed to calendarOpen
    // with the item's id, and compact tiles get less padding.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .background(tint.copy(alpha = 0.15f), RoundedCornerShape(4.dp))
            .border(1.dp, tint.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
            .calendarOpen(item.id) { edit(item) }
            .padding(if (compact) 2.dp else 4.dp),
    ) {
        val span = CalendarLayout.span(item)
        if (!compact) {
            Text(
                when {
                    span?.allDay == true -> "Journée"
                    // All-day takes precedence over a start time. No span at all leaves the label
                    // empty.
                    span != null -> span.start.format(DateTimeFormatter.ofPattern("HH:mm"))
                    else -> ""
                },
                fontSize = 10.sp,
                color = tint,
                maxLines = 1,
            )
        }
        // Icon and title are joined with a space and then trimmed, so an item without an icon
        // shows no leading space.
        Text(
            "${item.payload.optString("icon")} ${item.payload.optString("title")}".trim(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = if (compact) 9.sp else 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = if (compact) 2 else 4,
            overflow = TextOverflow.Ellipsis,
        )
        // Status is shown only on full-size tiles: a pending item reads Deux versions when it is
        // in conflict, and En attente otherwise.
        if (item.pending && !compact) Text(
            if (item.conflict) "Deux versions" else "En attente",
            fontSize = 9.sp,
            color = tint,
        )
    }
}
