package online.lorratro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun RowScope.CalendarDayHeader(date: LocalDate, french: Locale) {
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

private fun onViewSelected(view: CalendarMode, modeState: MutableState<CalendarMode>) =
    setCalendarMode(modeState, view)

private fun onCreateTask(
    create: (String, LocalDate, Int) -> Unit,
    slot: CalendarTouchSlot,
    createSlot: MutableState<CalendarTouchSlot?>,
) {
    // The pending slot is cleared before calling create, so the slot prompt closes whatever create
    // then does, even if it throws.
    createSlot.value = null
    create("task", slot.date, slot.minute.toInt())
}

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
    // A missing "space" key reads as an empty string, so only the exact value "personal" gets the
    // personal tint.
    val personal = item.payload.optString("space") == "personal"
    val tint = spaceTint(personal)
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
                    // All-day takes precedence over a start time. A timed span with no start, or
                    // no span at all, leaves the label empty.
                    span != null -> span.start?.format(DateTimeFormatter.ofPattern("HH:mm")) ?: ""
                    else -> ""
                },
                fontSize = 10.sp,
                color = tint,
                maxLines = 1,
            )
        }
        // Trimming drops the stray space left when the icon or the title is empty.
        Text(
            "${item.payload.optString("icon")} ${item.payload.optString("title")}".trim(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = if (compact) 9.sp else 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = if (compact) 2 else 4,
            overflow = TextOverflow.Ellipsis,
        )
        // The conflict wording only appears on pending tiles, and compact tiles never show a
        // status.
        if (item.pending && !compact) Text(
            if (item.conflict) "Deux versions" else "En attente",
            fontSize = 9.sp,
            color = tint,
        )
    }
}
