package online.lorratro.app

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarRulesTest {
    private val utc = ZoneId.of("UTC")
    private val day = LocalDate.of(2026, 3, 2)

    private fun event(id: String, start: String, end: String, vararg extra: Pair<String, Any>) = Item(id, "event",
        JSONObject().put("startAt", "${start}:00Z".let { if ('T' in it) it else "2026-03-02T$it" })
            .put("endAt", "${end}:00Z".let { if ('T' in it) it else "2026-03-02T$it" }).apply { extra.forEach { (k, v) -> put(k, v) } })

    @Test
    fun spansOfTasksAndEvents() {
        val timed = CalendarLayout.span(Item("t", "task", JSONObject().put("reminderAt", "2026-03-02T09:00:00Z")), utc)!!
        assertEquals(15L, Duration.between(timed.start, timed.end).toMinutes())
        assertFalse(timed.allDay)
        val due = CalendarLayout.span(Item("d", "task", JSONObject().put("dueDate", "2026-03-02")), utc)!!
        assertTrue(due.allDay)
        assertNull(CalendarLayout.span(Item("c", "task", JSONObject().put("dueDate", "2026-03-02").put("completed", true)), utc))
        assertNull(CalendarLayout.span(event("z", "10:00", "10:00"), utc))
        // An all-day event ending at midnight does not show on the next day.
        val allDay = event("a", "00:00", "2026-03-03T00:00", "allDay" to true)
        assertTrue(CalendarLayout.onDay(allDay, day, utc))
        assertFalse(CalendarLayout.onDay(allDay, day.plusDays(1), utc))
    }

    @Test
    fun overlappingTilesShareLanes() {
        val items = listOf(event("night", "2026-03-01T22:00", "01:00"), event("a", "09:00", "10:00"), event("b", "09:30", "10:30"),
            event("c", "10:00", "11:00"), event("d", "12:00", "12:05"))
        val placed = CalendarLayout.placements(items, day, utc).associate { it.item.id to listOf(it.start, it.end, it.lane, it.lanes) }
        assertEquals(listOf(0, 60, 0, 1), placed["night"])
        assertEquals(listOf(540, 600, 0, 2), placed["a"])
        assertEquals(listOf(570, 630, 1, 2), placed["b"])
        assertEquals(listOf(600, 660, 0, 2), placed["c"])
        assertEquals(listOf(720, 740, 0, 1), placed["d"])
    }

    @Test
    fun copiesCollapseAndHiddenCalendarsDrop() {
        val replica = event("r", "09:00", "10:00", "eventKey" to "k", "calendarKey" to "google", "calendarRole" to "replica")
        val origin = event("o", "09:00", "10:00", "eventKey" to "k", "calendarKey" to "outlook", "calendarRole" to "origin")
        val other = event("x", "11:00", "12:00", "eventKey" to "k2", "calendarKey" to "google")
        assertEquals(listOf("o", "x"), CalendarLayout.automaticCopies(listOf(replica, origin, other)).map { it.id })
        val hidden = SharedPreferences.item("calendarVisibility", JSONObject().put("hidden", JSONArray().put("google")))
        assertEquals(listOf("o"), CalendarLayout.visible(listOf(replica, origin, other), listOf(replica, origin, other, hidden)).map { it.id })
    }

    @Test
    fun movesSnapToQuarterHoursOrWholeDays() {
        val item = event("m", "09:07", "10:07", "reminderAt" to "2026-03-02T08:52:00Z")
        val moved = CalendarMove.shifted(item, 0, 10.0, zone = utc)!!.payload
        assertEquals(listOf("2026-03-02T09:15:00Z", "2026-03-02T10:15:00Z", "2026-03-02T09:00:00Z"),
            listOf(moved.getString("startAt"), moved.getString("endAt"), moved.getString("reminderAt")))
        assertEquals("2026-03-02T23:45:00Z", CalendarMove.shifted(item, 0, 888.0, zone = utc)!!.payload.getString("startAt"))
        assertEquals("2026-03-04T09:07:00Z", CalendarMove.shifted(item, 2, 37.0, byDay = true, zone = utc)!!.payload.getString("startAt"))
        val due = CalendarMove.shifted(Item("t", "task", JSONObject().put("dueDate", "2026-03-02")), 1, 90.0, zone = utc)!!.payload
        assertEquals("2026-03-03", due.getString("dueDate"))
        assertFalse(due.has("reminderAt"))
    }

    @Test
    fun readOnlyConflictingUnchangedAndMissingTimesDoNotMove() {
        val item = event("m", "09:00", "10:00")
        assertNull(CalendarMove.shifted(item.copy(conflict = true), 1, zone = utc))
        assertNull(CalendarMove.shifted(event("m", "09:00", "10:00", "readOnly" to true), 1, zone = utc))
        assertNull(CalendarMove.shifted(item, 0, 5.0, zone = utc))
        // 02:30 does not exist in Paris on 29 March 2026.
        assertNull(CalendarMove.shifted(event("p", "2026-03-28T01:30", "2026-03-28T02:30"), 1, zone = ZoneId.of("Europe/Paris")))
    }
}
