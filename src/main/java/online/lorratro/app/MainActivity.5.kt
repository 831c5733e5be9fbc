package online.lorratro.app

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.format.DateTimeFormatter

// Declared elsewhere in this file:
//   private val French: Locale
//   private fun moment(value: String): ZonedDateTime?
//   @Composable internal fun editorFields(item: Item, save: (Item) -> Unit, title: MutableState<String>, notes: MutableState<String>, space: MutableState<String>, icon: MutableState<String>, location: MutableState<String>, categories: MutableState<String>, error: MutableState<String?>, priority: MutableIntState, recurrence: MutableState<String>, dueDate: MutableState<String>, allDay: MutableState<Boolean>, dated: MutableState<Boolean>, date: MutableState<String>, time: MutableState<String>, endDate: MutableState<String>, endTime: MutableState<String>, eventAlarm: MutableState<Boolean>, alarmChoice: MutableState<String>, alarmDate: MutableState<String>, alarmTime: MutableState<String>)
//   @Composable internal fun dismissButtonContent(dismiss: () -> Unit)
//   @Composable internal fun titleContent(item: Item)
//   @Composable internal fun textContent(item: Item, externalError: String?, typeMenu: MutableState<Boolean>, icon: MutableState<String>, title: MutableState<String>, space: MutableState<String>, location: MutableState<String>, dated: MutableState<Boolean>, date: MutableState<String>, time: MutableState<String>, endDate: MutableState<String>, endTime: MutableState<String>, allDay: MutableState<Boolean>, eventAlarm: MutableState<Boolean>, alarmChoice: MutableState<String>, alarmDate: MutableState<String>, alarmTime: MutableState<String>, dueDate: MutableState<String>, priority: MutableIntState, recurrenceMenu: MutableState<Boolean>, recurrenceChoices: List<Pair<String, String>>, recurrence: MutableState<String>, categories: MutableState<String>, notes: MutableState<String>, error: MutableState<String?>)

// Formats a date as "dd.MM.uu", e.g. "21.07.26".
private val DateFormat = DateTimeFormatter.ofPattern("dd.MM.uu", French)

// Formats a time as "HH'h'mm", e.g. "20h15".
private val TimeFormat = DateTimeFormatter.ofPattern("HH'h'mm", French)

/** Edit dialog for an item. */
@Composable
private fun Editor(item: Item, dismiss: () -> Unit, externalError: String?, save: (Item) -> Unit) {
  val title = remember { mutableStateOf(item.payload.optString("title")) }
  val notes = remember { mutableStateOf(item.payload.optString("notes")) }
  val location = remember { mutableStateOf(item.payload.optString("location")) }
  // Items with no stored space default to "pro".
  val space = remember { mutableStateOf(item.payload.optString("space", "pro")) }
  val icon = remember { mutableStateOf(item.payload.optString("icon")) }
  val typeMenu = remember { mutableStateOf(false) }
  // Events start at startAt, other kinds at reminderAt; with neither parsable, the start falls
  // back to one hour from now. This value is recomputed on each recomposition, but only the first
  // one seeds the remembered fields below.
  val startZdt = moment(item.payload.optString(if (item.kind == "event") "startAt" else "reminderAt")) ?: java.time.ZonedDateTime.now().plusHours(1)
  // End instant: the stored endAt if present, else one hour after the start.
  val endZdt = moment(item.payload.optString("endAt")) ?: startZdt.plusHours(1)
  // Events are always dated; other kinds only when a parsable reminderAt is stored.
  val dated = remember {
    mutableStateOf(item.kind == "event" || moment(item.payload.optString("reminderAt")) != null)
  }
  val date = remember { mutableStateOf(startZdt.format(DateFormat)) }
  val time = remember { mutableStateOf(startZdt.format(TimeFormat)) }
  val endDate = remember { mutableStateOf(endZdt.format(DateFormat)) }
  val endTime = remember { mutableStateOf(endZdt.format(TimeFormat)) }
  val dueDate = remember {
    // optString yields the text "null" for a JSON null, so it is filtered out. An ISO date such as
    // "2026-07-21" becomes "21.07.26", and an unparsable one becomes an empty field.
    mutableStateOf((item.payload.optString("dueDate").takeIf { it != "null" })?.let {
      try {
        java.time.LocalDate.parse(it).format(DateFormat)
      } catch (e: Exception) {
        ""
      }
    } ?: "")
  }
  // Missing priority defaults to 1.
  val priority = remember { mutableIntStateOf(item.payload.optInt("priority", 1)) }
  val recurrence = remember { mutableStateOf(item.payload.optString("recurrence", "none")) }
  val recurrenceMenu = remember { mutableStateOf(false) }
  // Whether the event is all-day, seeded from the stored payload.
  val allDay = remember { mutableStateOf(item.payload.optBoolean("allDay")) }
  // Event alarm: on when the payload already holds alarm minutes.
  val eventAlarm = remember { mutableStateOf(EventAlarms.minutes(item.payload) != null) }
  // Without an alarm, "15" is the preselected choice. Stored minutes that EventAlarms.preset does
  // not match show as "custom".
  val alarmChoice = remember { mutableStateOf(if (!eventAlarm.value) "15" else (EventAlarms.preset(item.payload)?.toString() ?: "custom")) }
  // Alarm instant: the stored reminderAt, else 15 minutes before the start, e.g. a 20h15 start
  // gives 20h00.
  val alarmWhen = moment(item.payload.optString("reminderAt")) ?: startZdt.minusMinutes(15)
  val alarmDate = remember { mutableStateOf(alarmWhen.format(DateFormat)) }
  val alarmTime = remember { mutableStateOf(alarmWhen.format(TimeFormat)) }
  // Recurrence options with their French labels.
  val recurrenceChoices = listOf(
    "none" to "Aucune",
    "daily" to "Chaque jour",
    "weekdays" to "Du lundi au vendredi",
    "weekly" to "Chaque semaine",
    "biweekly" to "Toutes les deux semaines",
    "monthly" to "Chaque mois",
    "quarterly" to "Chaque trimestre",
    "yearly" to "Chaque année",
  )
  // Categories edited as one comma-separated text.
  val categories = remember { mutableStateOf(item.payload.optJSONArray("categories")?.let { a -> (0 until a.length()).joinToString(", ") { a.getString(it) } } ?: "") }
  // Holds the dialog's own error, kept apart from externalError passed in by the caller.
  val error = remember { mutableStateOf<String?>(null) }
  AlertDialog(
    onDismissRequest = dismiss,
    confirmButton = { editorFields(item, save, title, notes, space, icon, location, categories, error, priority, recurrence, dueDate, allDay, dated, date, time, endDate, endTime, eventAlarm, alarmChoice, alarmDate, alarmTime) },
    dismissButton = { dismissButtonContent(dismiss) },
    title = { titleContent(item) },
    text = { textContent(item, externalError, typeMenu, icon, title, space, location, dated, date, time, endDate, endTime, allDay, eventAlarm, alarmChoice, alarmDate, alarmTime, dueDate, priority, recurrenceMenu, recurrenceChoices, recurrence, categories, notes, error) },
  )
}
