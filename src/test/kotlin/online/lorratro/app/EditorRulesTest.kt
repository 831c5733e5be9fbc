/*
 * Tests saveItem, the editor's save step, without showing the editor. The save helper wraps each
 * field in Compose state and calls saveItem, which receives an Item and a callback. It then
 * returns either the payload handed to the callback or the message written into the error state.
 * The first test checks each refusal and the length limits at their edges. The second checks how
 * dates, times, categories, priority, recurrence and alarms are written, and how parseDate,
 * parseTime and dateLabel read them back.
 */
package online.lorratro.app

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditorRulesTest {
    /**
     * Both items start with empty payloads; since dated defaults to item == event, events are
     * saved dated and tasks undated unless a test says otherwise.
     */
    private val task = Item("t", "task", JSONObject())
    private val event = Item("e", "event", JSONObject())

    /** What the editor's "Enregistrer" does with these fields: the saved payload, or the message. */
    private fun save(item: Item, title: String = "Titre", notes: String = "", categories: String = "", dated: Boolean = item == event,
                     date: String = "05.08.30", time: String = "09h00", end: String = "10h00", alarm: String? = null,
                     alarmTime: String = "08h45", due: String = "", recurrence: String = "none"): Pair<JSONObject?, String?> {
        // Stays null when saveItem refuses, so a refusal yields null as the payload.
        var saved: Item? = null
        val error = mutableStateOf<String?>(null)
        fun s(value: String) = mutableStateOf(value)
        // The arguments are positional and fixed: space "pro", priority 2, the start, end and
        // alarm dates all taken from date, and the alarm switched on only when alarm is non-null,
        // with "15" as its value otherwise.
        saveItem(item, { saved = it }, s(title), s(notes), s("pro"), s(""), s(""), s(categories), error, mutableIntStateOf(2), s(recurrence), s(due),
            mutableStateOf(false), mutableStateOf(dated), s(date), s(time), s(date), s(end), mutableStateOf(alarm != null), s(alarm ?: "15"), s(date), s(alarmTime))
        return saved?.payload to error.value
    }

    /**
     * A refusal means both that no payload was saved and that exactly this message was set.
     */
    private fun refused(message: String, result: Pair<JSONObject?, String?>) = assertEquals(null to message, result)

    @Test
    fun checksRefuseWithTheirMessageAndSaveNothing() {
        // A title made only of spaces counts as missing.
        refused("Ajoute un titre.", save(task, title = "  "))
        val long = "Le titre, les notes ou les catégories dépassent la longueur autorisée."
        // 501 characters are refused while 500 pass (checked at the end), so the title limit sits
        // between them.
        refused(long, save(task, title = "x".repeat(501)))
        refused(long, save(task, notes = "x".repeat(50_001)))
        refused(long, save(task, categories = (1..31).joinToString(",")))
        refused(long, save(task, categories = "x".repeat(81)))
        refused("Vérifie la date et l’heure. Exemple : 0508 et 1100.", save(task, dated = true, date = "3199"))
        refused("Vérifie la date d’échéance.", save(task, due = "99"))
        // An end equal to the start is refused, so the end must be strictly later.
        refused("La fin doit être après le début.", save(event, end = "09h00"))
        // The custom alarm at 09h30 falls after the 09h00 start and is refused.
        refused("L’alarme doit être prévue au plus tard au début de l’événement.", save(event, alarm = "custom", alarmTime = "09h30"))
        assertEquals("x".repeat(500), save(task, title = "x".repeat(500)).first!!.getString("title"))
    }

    @Test
    fun savedAsTheEditorWritesItAndReadBackTheSameWay() {
        // Turns a date and a time into the ISO instant text for the system time zone, the same
        // form the payload stores.
        fun at(date: LocalDate, time: String) = date.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toString()
        val saved = save(task, dated = true, date = "0508", time = "1100", due = "100830", categories = "a, b,a", recurrence = "weekly").first!!
        // A date without a year (0508) takes the current year: 5 August at 11:00 local time.
        assertEquals(at(LocalDate.now().withMonth(8).withDayOfMonth(5), "11:00"), saved.getString("reminderAt"))
        // 100830 reads as day 10, month 08, year 30, hence 2030-08-10.
        assertEquals("2030-08-10", saved.getString("dueDate"))
        // Entries are trimmed and duplicates dropped while keeping their first order: "a, b,a"
        // gives a, b.
        assertEquals(listOf("a", "b"), saved.getJSONArray("categories").let { a -> (0 until a.length()).map { a.getString(it) } })
        assertEquals(2 to "weekly", saved.getInt("priority") to saved.getString("recurrence"))
        // An undated task writes an explicit JSON null rather than leaving the key out.
        assertEquals(JSONObject.NULL, save(task).first!!.get("reminderAt"))
        val alarmed = save(event, alarm = "60").first!!
        // Preset "60" puts the reminder 3600 s before the 09:00 start on 05.08.30.
        assertEquals(Instant.parse(at(LocalDate.of(2030, 8, 5), "09:00")).minusSeconds(3600).toString(), alarmed.getString("reminderAt"))
        assertEquals(60L, EventAlarms.preset(alarmed))
        // A two-digit year 26 is read as 2026.
        assertEquals(LocalDate.of(2026, 8, 5), parseDate("05.08.26"))
        assertEquals(LocalTime.of(11, 0), parseTime("11:00"))
        // Hour 24 is rejected, so parseTime returns null.
        assertNull(parseTime("2460"))
        assertEquals("05.08.30 à 09h00", dateLabel(alarmed.getString("startAt")))
        // The text "null" gives an empty label.
        assertEquals("", dateLabel("null"))
    }
}
