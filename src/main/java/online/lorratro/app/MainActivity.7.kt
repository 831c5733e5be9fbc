package online.lorratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun SourceChips(item: Item, space: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Les boutons de source sont grisés pour les éléments importés.
        val imported = item.payload.optString("sourceName").isNotBlank()
        FilterChip(selected = space.value == "pro", onClick = { space.value = "pro" }, enabled = !imported, label = { Text("Pro") })
        FilterChip(selected = space.value == "personal", onClick = { space.value = "personal" }, enabled = !imported, label = { Text("Perso") })
    }
}

private fun chooseIcon(symbol: String, icon: MutableState<String>, typeMenu: MutableState<Boolean>) {
    icon.value = symbol
    typeMenu.value = false
}

private fun choosePriority(index: Int, priority: MutableIntState) { priority.intValue = index }

private fun chooseRecurrence(value: String, recurrence: MutableState<String>, recurrenceMenu: MutableState<Boolean>) {
    recurrence.value = value
    recurrenceMenu.value = false
}

/**
 * JSONObject.NULL keeps the key with an explicit null; put with a Kotlin null would remove the
 * key.
 */
private fun resetRecurrenceDate(payload: JSONObject) { payload.put("recurrenceDate", JSONObject.NULL) }

@Composable
private fun SaveButton(item: Item, save: (Item) -> Unit, title: MutableState<String>, notes: MutableState<String>, space: MutableState<String>, icon: MutableState<String>, location: MutableState<String>, categories: MutableState<String>, error: MutableState<String?>, priority: MutableIntState, recurrence: MutableState<String>, dueDate: MutableState<String>, allDay: MutableState<Boolean>, dated: MutableState<Boolean>, date: MutableState<String>, time: MutableState<String>, endDate: MutableState<String>, endTime: MutableState<String>, eventAlarm: MutableState<Boolean>, eventAlarmChoice: MutableState<String>, eventAlarmDate: MutableState<String>, eventAlarmTime: MutableState<String>) {
    TextButton(onClick = { saveItem(item, save, title, notes, space, icon, location, categories, error, priority, recurrence, dueDate, allDay, dated, date, time, endDate, endTime, eventAlarm, eventAlarmChoice, eventAlarmDate, eventAlarmTime) }, ) { Text("Enregistrer") }
}

private fun saveItem(item: Item, save: (Item) -> Unit, title: MutableState<String>, notes: MutableState<String>, space: MutableState<String>, icon: MutableState<String>, location: MutableState<String>, categories: MutableState<String>, error: MutableState<String?>, priority: MutableIntState, recurrence: MutableState<String>, dueDate: MutableState<String>, allDay: MutableState<Boolean>, dated: MutableState<Boolean>, date: MutableState<String>, time: MutableState<String>, endDate: MutableState<String>, endTime: MutableState<String>, eventAlarm: MutableState<Boolean>, eventAlarmChoice: MutableState<String>, eventAlarmDate: MutableState<String>, eventAlarmTime: MutableState<String>) {
    // The payload is a clone, so item.payload keeps the stored values for the recurrence
    // comparison below, and every early return discards the edits.
    val payload = item.clonePayload()
        .put("title", title.value.trim())
        .put("notes", notes.value)
        .put("space", space.value)
        .put("icon", icon.value)
        .put("location", location.value)
        .put("categories", JSONArray(categories.value.split(',').map { value -> value.trim() }.filter { value -> value.isNotBlank() }.distinct()))
    if (title.value.isBlank()) { error.value = "Ajoute un titre."; return }
    // Limits: title up to 500 chars, notes up to 50,000, at most 30 non-blank categories and each
    // trimmed category up to 80. The count runs before de-duplication, so "a,a" counts as 2.
    if (title.value.length > 500 || notes.value.length > 50_000 || categories.value.split(',').count { value -> value.isNotBlank() } > 30 || categories.value.split(',').any { category -> category.trim().length > 80 }) { error.value = "Le titre, les notes ou les catégories dépassent la longueur autorisée."; return }
    if (item.kind == "task") {
        // The stored recurrence date is cleared when recurrence is "none" or differs from the
        // saved value; a missing saved value counts as "none".
        payload.put("priority", priority.intValue).put("recurrence", recurrence.value).apply { if (recurrence.value == "none" || recurrence.value != item.payload.optString("recurrence", "none")) resetRecurrenceDate(this) }
        // A blank due date stores null; only non-blank text that fails to parse is an error.
        val due = if (dueDate.value.isBlank()) null else parseDate(dueDate.value)
        if (dueDate.value.isNotBlank() && due == null) { error.value = "Vérifie la date d’échéance."; return }
        payload.put("dueDate", due?.toString() ?: JSONObject.NULL)
    }
    else payload.put("allDay", allDay.value)
    // For events the date is startAt; for other kinds it is reminderAt. Undated items always clear
    // reminderAt.
    if (dated.value) {
        val parsedDate = parseDate(date.value)
        val parsedTime = parseTime(time.value)
        if (parsedDate == null || parsedTime == null) { error.value = "Vérifie la date et l’heure. Exemple : 0508 et 1100."; return }
        // Local date and time are read in the device zone and stored as a UTC instant string.
        val startAt = parsedDate.atTime(parsedTime).atZone(ZoneId.systemDefault())
        payload.put(if (item.kind == "event") "startAt" else "reminderAt", startAt.toInstant().toString())
        if (item.kind == "event") {
            val parsedEndDate = parseDate(endDate.value)
            val parsedEndTime = parseTime(endTime.value)
            // The end must be strictly after the start, so an end equal to the start is rejected.
            if (parsedEndDate == null || parsedEndTime == null || !parsedEndDate.atTime(parsedEndTime).atZone(ZoneId.systemDefault()).isAfter(startAt)) { error.value = "La fin doit être après le début."; return }
            payload.put("endAt", parsedEndDate.atTime(parsedEndTime).atZone(ZoneId.systemDefault()).toInstant().toString())
            // L'alarme de l'événement est enregistrée dans le payload.
            try {
                // This replaces any reminderAt for events. An IllegalArgumentException from
                // EventAlarms shows its message and cancels the save.
                payload.put("reminderAt", when {
                    !eventAlarm.value -> JSONObject.NULL
                    eventAlarmChoice.value != "custom" -> EventAlarms.before(startAt.toInstant(), eventAlarmChoice.value)
                    else -> parseDate(eventAlarmDate.value)?.let { alarmDate ->
                        parseTime(eventAlarmTime.value)?.let { alarmTime -> EventAlarms.at(startAt.toInstant(), alarmDate.atTime(alarmTime)) }
                    } ?: run { error.value = "Vérifie la date et l’heure du rappel."; return }
                })
            } catch (exception: IllegalArgumentException) { error.value = exception.message; return }
        }
    } else payload.put("reminderAt", JSONObject.NULL)
    // Reached only when every check passed.
    save(item.copy(payload = payload))
}
