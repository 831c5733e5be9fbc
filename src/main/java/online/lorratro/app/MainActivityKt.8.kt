package online.lorratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Emits the editor rows into a LazyColumn, with all state owned by the caller. Which rows appear
 * depends on item.kind and on the dated, eventAlarm and alarmChoice flags, so the item count
 * changes as those flags change.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@OptIn(ExperimentalMaterial3Api::class)
private fun LazyListScope.editorItems(
    item: Item,
    externalError: String?,
    typeMenu: MutableState<Boolean>,
    icon: MutableState<String>,
    title: MutableState<String>,
    space: MutableState<String>,
    location: MutableState<String>,
    dated: MutableState<Boolean>,
    date: MutableState<String>,
    time: MutableState<String>,
    endDate: MutableState<String>,
    endTime: MutableState<String>,
    allDay: MutableState<Boolean>,
    eventAlarm: MutableState<Boolean>,
    alarmChoice: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    dueDate: MutableState<String>,
    priority: MutableIntState,
    recurrenceMenu: MutableState<Boolean>,
    recurrenceChoices: List<Pair<String, String>>,
    recurrence: MutableState<String>,
    categories: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<String?>,
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { typeMenu.value = true }, contentPadding = PaddingValues(8.dp)) {
                    // An empty icon shows a placeholder glyph, so the button keeps a visible label
                    // before a type is picked.
                    Text(icon.value.ifEmpty { "＋" })
                }
                DropdownMenu(typeMenu.value, onDismissRequest = { typeMenu.value = false }) {
                    types.forEach { (emoji, typeLabel) ->
                        DropdownMenuItem(
                            text = { Text("$emoji $typeLabel") },
                            onClick = {
                                icon.value = emoji
                                typeMenu.value = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Titre") },
                maxLines = 3,
            )
        }
    }
    item { editorSpaceItem(item, space) }
    // For events, this reads the eventRecurring flag from the payload. A missing key reads as
    // false, so the note is then not shown.
    if (item.kind == "event" && item.payload.optBoolean("eventRecurring")) {
        item { Text("Cet événement se répète.") }
    }
    if (item.kind == "event") {
        item {
            OutlinedTextField(location.value, { location.value = it }, Modifier.fillMaxWidth(), label = { Text("Lieu") })
        }
    }
    if (item.kind == "task") {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only tasks get this checkbox. For events, dated keeps whatever value it was
                // given.
                Checkbox(dated.value, { dated.value = it })
                Text("Date du rappel")
            }
        }
    }
    // This is checked for every kind, not just tasks, so an event with dated false shows no start
    // or end fields.
    if (dated.value) {
        item {
            DateEntry(if (item.kind == "event") "Début" else "Date", date.value, { date.value = it })
            TimeEntry("Heure", time.value, { time.value = it })
        }
        if (item.kind == "event") {
            item {
                DateEntry("Fin", endDate.value, { endDate.value = it })
                TimeEntry("Heure de fin", endTime.value, { endTime.value = it })
            }
        }
    }
    // Any kind other than "event" falls into the else branch, so it gets the due date and priority
    // rows.
    if (item.kind == "event") {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(allDay.value, { allDay.value = it })
                Text("Journée entière")
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(eventAlarm.value, { eventAlarm.value = it })
                Text("Alarme avant l’événement")
            }
        }
        if (eventAlarm.value) {
            item {
                Column {
                    // Durations are in minutes and are laid out two per row. 24 * 60 = 1440 is one
                    // day. alarmChoice stores the chosen number as a string, e.g. "1440", or the
                    // literal "custom".
                    listOf(listOf(15, 30), listOf(60, 24 * 60)).forEach { durations ->
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            durations.forEach { minutes ->
                                FilterChip(
                                    selected = alarmChoice.value == minutes.toString(),
                                    onClick = { alarmChoice.value = minutes.toString() },
                                    label = {
                                        Text(
                                            when (minutes) {
                                                // Only 60 and 1440 get worded labels. Any other
                                                // value renders as "<n> min avant", e.g. "15 min
                                                // avant".
                                                60 -> "1 heure avant"
                                                24 * 60 -> "1 jour avant"
                                                else -> "$minutes min avant"
                                            },
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
            }
            item {
                FilterChip(
                    selected = alarmChoice.value == "custom",
                    onClick = { alarmChoice.value = "custom" },
                    label = { Text("Date et heure") },
                )
            }
            // The custom date and time fields exist only while "custom" is selected. Values typed
            // earlier stay in their state when the choice changes.
            if (alarmChoice.value == "custom") {
                item {
                    DateEntry("Date du rappel", alarmDate.value, { alarmDate.value = it })
                    TimeEntry("Heure du rappel", alarmTime.value, { alarmTime.value = it })
                }
            }
        }
    } else {
        item {
            DateEntry("Échéance (facultative)", dueDate.value, { dueDate.value = it })
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Priority is stored as the chip index: Basse = 0, Normale = 1, Haute = 2. A value
                // outside 0..2 leaves no chip selected.
                listOf("Basse", "Normale", "Haute").forEachIndexed { index, label ->
                    FilterChip(
                        selected = priority.intValue == index,
                        onClick = { priority.intValue = index },
                        label = { Text(label, fontSize = 12.sp) },
                    )
                }
            }
        }
    }
    if (item.kind == "task") {
        item {
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { recurrenceMenu.value = true }) {
                    // If recurrence matches no entry in recurrenceChoices, the raw stored value is
                    // shown instead of a name.
                    Text("Répétition : ${recurrenceChoices.find { it.first == recurrence.value }?.second ?: recurrence.value}")
                }
                DropdownMenu(recurrenceMenu.value, { recurrenceMenu.value = false }) {
                    recurrenceChoices.forEach { (value, name) ->
                        DropdownMenuItem(
                            text = { Text(name) },
                            onClick = {
                                recurrence.value = value
                                recurrenceMenu.value = false
                            },
                        )
                    }
                }
            }
        }
    }
    item {
        OutlinedTextField(
            categories.value,
            { categories.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Catégories") },
            supportingText = { Text("Séparées par des virgules") },
        )
    }
    item {
        OutlinedTextField(
            notes.value,
            { notes.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Notes") },
            maxLines = 6,
            minLines = 2,
        )
    }
    error.value?.let { message ->
        item { Text(message, color = MaterialTheme.colorScheme.error) }
    }
    // "none" is the value meaning no repetition. Any other value, including one absent from
    // recurrenceChoices, shows the repeating-task note.
    if (item.kind == "task" && recurrence.value != "none") {
        item {
            Text(
                "Cette tâche est répétitive : elle se termine quand vous la terminez, sans bloquer les occurrences suivantes.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // The external error is shown only when there is no local validation error.
    if (error.value == null && externalError != null) {
        item { Text(externalError, color = MaterialTheme.colorScheme.error) }
    }
}
