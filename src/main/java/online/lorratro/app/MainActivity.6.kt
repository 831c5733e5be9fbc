package online.lorratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlin.text.isBlank

// Editor heading: a blank title means a new task or event, otherwise the item is being edited.
@Composable
fun editorTitleText(item: Item) {
    val item1 = item
    Text(
        text = if (item1.payload.optString("title").isBlank()) {
            // Only kind "task" gets the reminder heading; every other kind, including an
            // unrecognised one, gets the event heading.
            if (item1.kind == "task") "Nouveau rappel" else "Nouvel événement"
        } else {
            "Modifier"
        },
    )
}

/**
 * Stateless editor body: every field's state belongs to the caller and is passed in as
 * MutableState, so nothing is remembered here.
 */
@Composable
fun editorList(
    item: Item,
    externalError: String,
    typeMenuDelegate: MutableState<Boolean>,
    iconDelegate: MutableState<String>,
    titleDelegate: MutableState<String>,
    spaceDelegate: MutableState<String>,
    locationDelegate: MutableState<String>,
    datedDelegate: MutableState<Boolean>,
    dateDelegate: MutableState<String>,
    timeDelegate: MutableState<String>,
    endDateDelegate: MutableState<String>,
    endTimeDelegate: MutableState<String>,
    allDayDelegate: MutableState<Boolean>,
    eventAlarmDelegate: MutableState<Boolean>,
    alarmChoiceDelegate: MutableState<String>,
    alarmDateDelegate: MutableState<String>,
    alarmTimeDelegate: MutableState<String>,
    dueDateDelegate: MutableState<String>,
    priorityDelegate: MutableIntState,
    recurrenceMenuDelegate: MutableState<Boolean>,
    recurrenceChoices: List<String>,
    recurrenceDelegate: MutableState<String>,
    categoriesDelegate: MutableState<String>,
    notesDelegate: MutableState<String>,
    errorDelegate: MutableState<String>,
) {
    val item1 = item
    val externalError1 = externalError
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Most arguments share the type MutableState<String>, so swapping two compiles silently;
        // keep this order matched to editorListContent's parameters. Passing this lets it add
        // items to this column.
        editorListContent(item1, externalError1, typeMenuDelegate, iconDelegate, titleDelegate, spaceDelegate, locationDelegate, datedDelegate, dateDelegate, timeDelegate, endDateDelegate, endTimeDelegate, allDayDelegate, eventAlarmDelegate, alarmChoiceDelegate, alarmDateDelegate, alarmTimeDelegate, dueDateDelegate, priorityDelegate, recurrenceMenuDelegate, recurrenceChoices, recurrenceDelegate, categoriesDelegate, notesDelegate, errorDelegate, this)
    }
}
