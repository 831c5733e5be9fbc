package online.lorratro.app

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import online.lorratro.phone.Screen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The calendar tab, driven through the app against the VPS stand-in; items come from another device
// of the account (a Windows computer) and sit early in the day, where the unscrolled grid shows them.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CalendarTest {
    @get:Rule
    val phone = Phone()

    private val today = LocalDate.now()
    private var token = ""

    private fun http(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(Phone.vps.address + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        body?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toString().toByteArray()) } }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    private fun at(day: LocalDate, hhmm: String) = day.atTime(LocalTime.parse(hhmm)).atZone(ZoneId.systemDefault()).toInstant().toString()

    private fun event(title: String, from: String, to: String, day: LocalDate = today) =
        JSONObject().put("title", title).put("space", "pro").put("startAt", at(day, from)).put("endAt", at(day, to))

    private fun post(id: String, payload: JSONObject, kind: String = "event", base: Long = 0) =
        http("POST", "/v1/changes", JSONObject().put("operationId", UUID.randomUUID().toString()).put("baseVersion", base)
            .put("entityId", id).put("entityType", kind).put("deleted", false).put("payload", payload))

    private fun record(id: String): JSONObject {
        val changes = http("GET", "/v1/changes?after=0").getJSONArray("changes")
        return (0 until changes.length()).map { changes.getJSONObject(it) }.last { it.getString("id") == id }
    }

    // Signs up, lets "another device" sign in, posts its items and opens the calendar once they arrived.
    private fun calendar(vararg items: Pair<String, JSONObject>, kind: (String) -> String = { "event" }) {
        val email = "cal-${UUID.randomUUID()}@example.org"
        ActivityScenario.launch(MainActivity::class.java)
        Screen.settle(2.0)
        Screen.click("Créer un compte")
        Screen.type("Courriel", email)
        Screen.type("Mot de passe", Phone.PASSWORD)
        Screen.type("Code", Phone.INVITATION)
        Screen.click("Créer et se connecter")
        assertTrue(Screen.waitFor("Calendrier", 60.0))
        token = http("POST", "/v1/auth/login", JSONObject().put("email", email).put("password", Phone.PASSWORD).put("deviceName", "PC")).getString("accessToken")
        items.forEach { (id, payload) -> post(id, payload, kind(id)) }
        Screen.click("Synchroniser")
        Screen.click("Calendrier")
        items.lastOrNull()?.let { assertTrue(Screen.waitFor(it.second.getString("title"), 30.0)) }
    }

    private fun eventually(check: () -> Boolean): Boolean {
        repeat(150) { if (check()) return true; Screen.settle(0.2) }
        return false
    }

    private fun label(day: LocalDate, pattern: String) = day.format(DateTimeFormatter.ofPattern(pattern, Locale.FRENCH))

    private fun bounds(text: String, index: Int = 0) = Screen.find(text, index)!!.second.boundsInRoot

    @Test
    fun modesArrowsTodaySwipesAndDayHeaders() {
        calendar()
        Screen.click("Jour")
        assertTrue(Screen.shows(label(today, "d MMMM uuuu")))
        Screen.click(">")
        assertTrue(Screen.shows(label(today.plusDays(1), "d MMMM uuuu")))
        Screen.click("Aujourd'hui")
        Screen.drag("00:00", -200f, 0f, hold = false)
        assertTrue(Screen.shows(label(today.plusDays(1), "d MMMM uuuu")))
        Screen.click("Semaine")
        Screen.drag("Journée", 300f, 0f, hold = false)
        val monday = CalendarLayout.week(today.plusDays(1)).minusWeeks(1)
        Screen.click(label(monday, "EEE d"))
        assertTrue(Screen.shows(label(monday, "d MMMM uuuu")))
        Screen.click("Mois")
        Screen.click("<")
        val month = monday.minusMonths(1)
        assertTrue(Screen.shows(label(month, "MMMM uuuu")))
        // A Monday from the 15th to the 21st: its number shows once, in the first column.
        val second = CalendarLayout.week(month.withDayOfMonth(21))
        Screen.click(second.dayOfMonth.toString())
        assertTrue(Screen.shows(label(second, "d MMMM uuuu")))
        Screen.click("Liste")
        assertTrue(Screen.shows("Aucun rappel ni événement."))
    }

    @Test
    fun tilesAtTheirHoursAllDayStripMonthOverflowAndList() {
        calendar("a" to event("Réunion", "01:00", "02:00"), "b" to event("Atelier", "01:30", "02:30"),
            "c" to event("Congrès", "00:00", "00:00").put("endAt", at(today.plusDays(1), "00:00")).put("allDay", true),
            "d" to event("Café", "03:00", "03:30"), "e" to event("Dîner", "04:00", "05:00"))
        Screen.click("Jour")
        val (reunion, atelier) = bounds("Réunion") to bounds("Atelier")
        assertTrue(atelier.left > reunion.right - 2 && atelier.top > reunion.top && bounds("01:00").top < reunion.top)
        assertTrue(bounds("Congrès").bottom < bounds("00:00").top)
        Screen.click("Mois")
        assertTrue(Screen.shows("+2") && Screen.shows(label(today, "EEEE d MMMM")) && Screen.shows("Dîner"))
        Screen.click("Liste")
        assertTrue(Screen.shows(label(today, "EEEE d MMMM")) && Screen.shows("Café"))
    }

    @Test
    fun copiesShowOnceAndHiddenCalendarsAreLeftOut() {
        calendar("o" to event("Réunion", "01:00", "02:00").put("eventKey", "k").put("calendarKey", "outlook").put("calendarRole", "origin"),
            "r" to event("Réunion", "01:00", "02:00").put("eventKey", "k").put("calendarKey", "google").put("calendarRole", "replica"),
            "g" to event("Sport", "03:00", "04:00").put("eventKey", "s").put("calendarKey", "google"))
        Screen.click("Liste")
        assertTrue(Screen.shows("Réunion") && Screen.find("Réunion", 1) == null)
        post(SharedPreferences.id("calendarVisibility"), JSONObject().put("title", "Agendas").put("setting", "calendarVisibility")
            .put("value", JSONObject().put("hidden", JSONArray().put("google")).toString()), "preference")
        Screen.click("Synchroniser")
        assertTrue(eventually { !Screen.shows("Sport") })
        assertTrue(Screen.shows("Réunion"))
    }

    @Test
    fun buttonsAndLongPressOnAnEmptySlotOpenTheEditorAtTheirTime() {
        calendar()
        Screen.click("Jour")
        Screen.click("Tâche")
        assertTrue(Screen.shows("[09h00]") && Screen.shows("[${label(today, "dd.MM.uu")}]"))
        Screen.click("Annuler")
        Screen.click("Événement")
        assertTrue(Screen.shows("Nouvel événement") && Screen.shows("[09h00]") && Screen.shows("[10h00]"))
        Screen.click("Annuler")
        Screen.longClick("00:00", 200f, 0f)
        assertTrue(Screen.shows("Nouveau point horaire") && Screen.shows(label(today, "EEEE d MMMM") + " · 00:30"))
        Screen.click("Créer un point horaire")
        Screen.type("Titre", "Nuit")
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("00:30", 60.0) && Screen.shows("Nuit"))
    }

    @Test
    fun dragMovesByQuarterHoursAndRefusesReadOnlyAndConflicts() {
        calendar("m" to event("Atelier", "01:00", "02:00"), "s" to event("Série", "02:00", "03:00").put("eventRecurring", true),
            "ro" to event("Lecture seule", "03:00", "04:00").put("readOnly", true))
        Screen.click("Jour")
        Screen.drag("Atelier", 0f, 37f)
        assertTrue(eventually { record("m").getJSONObject("payload").getString("startAt") == at(today, "01:30") })
        Screen.drag("Lecture seule", 0f, 60f)
        Screen.drag("Série", 0f, -60f)
        assertTrue(Screen.shows("Déplacer la série ?"))
        Screen.click("Déplacer")
        assertTrue(eventually { record("s").getJSONObject("payload").getString("startAt") == at(today, "01:00") })
        assertEquals(1L, record("ro").getLong("version"))
        // Moved here while the network is down and changed on the other device: the tile no longer moves.
        Phone.network.cut()
        Screen.drag("Atelier", 0f, 60f)
        post("m", record("m").getJSONObject("payload").put("notes", "ailleurs"), base = 2)
        Phone.network.restore(ApplicationProvider.getApplicationContext())
        assertTrue(Screen.waitFor("Deux versions", 30.0))
        Screen.drag("Atelier", 0f, 60f)
        Screen.settle(1.0)
        assertTrue(Screen.shows("02:30"))
    }

    @Test
    fun doubleTapOpensTheEditorAndTheTickCompletesTheTask() {
        val monday = CalendarLayout.week(today)
        calendar("a" to event("Réunion", "01:00", "02:00", monday),
            "t" to JSONObject().put("title", "Appeler").put("space", "pro").put("reminderAt", at(monday, "03:00"))) { if (it == "t") "task" else "event" }
        Screen.doubleClick("Réunion")
        assertTrue(Screen.shows("Modifier") && Screen.shows("[Réunion]"))
        Screen.click("Annuler")
        Screen.click("Liste")
        Screen.doubleClick("Réunion")
        assertTrue(Screen.shows("[Réunion]"))
        Screen.click("Annuler")
        Screen.tick("Appeler")
        assertTrue(eventually { record("t").getJSONObject("payload").optBoolean("completed") })
        assertNull(Screen.find("Appeler"))
    }
}
