package online.lorratro.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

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
    var mode by rememberSaveable { mutableStateOf(CalendarMode.Week) }
    // This uses plain remember, unlike mode, so a pending creation dialog is not restored after
    // the activity is recreated.
    var createSlot by remember { mutableStateOf<CalendarTouchSlot?>(null) }
    val verticalScroll = rememberScrollState()
    val horizontalScroll = rememberScrollState()
    val motion = rememberCalendarPageMotion()
    val french = Locale.FRENCH
    // Jours affichés : le jour seul, la semaine, ou six semaines à partir de celle du premier du mois.
    val days = when (mode) {
        CalendarMode.Day -> listOf(day)
        CalendarMode.Month -> {
            val first = CalendarLayout.week(day.withDayOfMonth(1))
            (0L..41L).map { first.plusDays(it) }
        }
        else -> {
            val first = CalendarLayout.week(day)
            (0L..6L).map { first.plusDays(it) }
        }
    }

    // Keyed on mode only, so switching views resets the page motion and both scroll positions,
    // while changing the day keeps them.
    LaunchedEffect(mode) {
        motion.reset()
        verticalScroll.scrollTo(0)
        horizontalScroll.scrollTo(0)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
    }

    // The dialog shows only while a slot is pending. slot.minute is split into hour and minute, so
    // 570 gives 09:30. Values outside 0..1439 make atTime throw.
    createSlot?.let { slot ->
        AlertDialog(
            onDismissRequest = { createSlot = null },
            confirmButton = {},
            dismissButton = { TextButton({ createSlot = null }) { Text("Fermer") } },
            title = { Text("Nouveau point horaire") },
            text = {
                val label =
                    slot.date
                        .atTime(slot.minute / 60, slot.minute % 60)
                        .format(DateTimeFormatter.ofPattern("EEEE d MMMM · HH:mm", Locale.FRENCH))
                Column {
                    Text(label)
                    TextButton({
                        // The slot is cleared after the callback, so either choice closes the
                        // dialog.
                        create(CalendarItemKind.Appointment, slot.date, slot.minute)
                        createSlot = null
                    }) {
                        Text("Créer un point horaire")
                    }
                    TextButton({ create(CalendarItemKind.Commitment, slot.date, slot.minute); createSlot = null }) {
                        Text("Créer un engagement")
                    }
                }
            },
        )
    }
}
