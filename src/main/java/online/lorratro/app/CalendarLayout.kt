/*
 * Decides which task and event items appear on the calendar and where timed ones sit within a day.
 * automaticCopies and visible keep one copy per event key and drop hidden calendars. span turns a
 * payload into a zoned start, end and all-day flag, which onDay and placements build on.
 * placements sets lane and lanes on each CalendarPlacement so that overlapping items sit side by
 * side.
 */
package online.lorratro.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import org.json.JSONObject

object CalendarLayout {
    /**
     * Lower rank wins when an event's preferred copy is chosen, and any other role ranks last.
     */
    private fun rank(item: Item): Int = when (item.payload.optString("calendarRole")) {
        "origin" -> 0
        "native" -> 1
        "replica" -> 2
        else -> 3
    }

    // Blank values and the literal "null" count as absent.
    private fun optPresent(payload: JSONObject, name: String): String? =
        payload.optString(name).takeIf { it.isNotBlank() && it != "null" }

    private fun key(item: Item, name: String): String? = optPresent(item.payload, name)

    fun automaticCopies(items: List<Item>, reference: List<Item> = items): List<Item> {
        // One copy per eventKey wins: lowest rank, then not deleted before deleted, then the
        // smallest calendarKey.
        val preferred = reference
            .filter { it.kind == "event" && key(it, "eventKey") != null && key(it, "calendarKey") != null }
            .groupBy { key(it, "eventKey")!! }
            .mapValues { (_, group) -> group.minWith(compareBy(::rank).thenBy(Item::deleted).thenBy { key(it, "calendarKey") }) }
        return items.filter { item ->
            val eventKey = key(item, "eventKey")
            val calendarKey = key(item, "calendarKey")
            // Non-events, items missing a key, and keys with no copy in reference are kept; e.g.
            // an origin copy in B and a replica in A leave only B.
            item.kind != "event" || eventKey == null || calendarKey == null || preferred[eventKey]?.let { key(it, "calendarKey") == calendarKey } ?: true
        }
    }

    fun visible(items: List<Item>, preferences: List<Item> = items): List<Item> {
        val setting = SharedPreferences.value(preferences, "calendarVisibility")
        // A missing setting or array gives an empty set, so nothing is hidden.
        val hidden = setting?.optJSONArray("hidden")?.let { array -> (0 until array.length()).map(array::optString).toSet() }.orEmpty()
        return automaticCopies(items, preferences).filter { it.kind != "event" || it.payload.optString("calendarKey") !in hidden }
    }

    fun span(item: Item, zone: ZoneId = ZoneId.systemDefault()): CalendarSpan? {
        if (item.deleted || (item.kind !in setOf("task", "event")) || (item.kind == "task" && item.payload.optBoolean("completed"))) return null
        val payload = item.payload
        val reminderAt = optPresent(payload, "reminderAt")
        val dueDate = optPresent(payload, "dueDate")
        return try {
            val start = when (item.kind) {
                "event" -> Instant.parse(payload.getString("startAt")).atZone(zone)
                else -> reminderAt?.let { Instant.parse(it).atZone(zone) } ?: dueDate?.let { LocalDate.parse(it).atStartOfDay(zone) } ?: return null
            }
            // A task without a reminder is always all-day; an event only when flagged.
            val allDay = payload.optBoolean("allDay") || (item.kind == "task" && reminderAt == null)
            val end = when {
                item.kind == "event" -> Instant.parse(payload.getString("endAt")).atZone(zone)
                allDay -> start.plusDays(1)
                else -> start.plusMinutes(15)
            }
            // A parse failure, or an end at or before the start, yields null.
            CalendarSpan(start, end, allDay).takeIf { it.end > it.start }
        } catch (e: Exception) {
            null
        }
    }

    fun onDay(item: Item, day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val span = span(item, zone) ?: return false
        // Half-open overlap, so an item ending exactly at midnight does not count for the next
        // day.
        return span.start.toInstant() < day.plusDays(1).atStartOfDay(zone).toInstant() && span.end.toInstant() > day.atStartOfDay(zone).toInstant()
    }

    /**
     * ISO dayOfWeek runs from 1 for Monday, so a Wednesday moves back two days to Monday.
     */
    fun week(day: LocalDate): LocalDate = day.minusDays((day.dayOfWeek.value - 1).toLong())

    fun placements(items: List<Item>, day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): List<CalendarPlacement> {
        val placed = items.filter { onDay(it, day, zone) && span(it, zone)?.allDay == false }.map { item ->
            val span = span(item, zone)!!
            // Minutes from midnight, clamped to 0 or 1440 when the span crosses into another day;
            // each block is at least 20 minutes tall.
            val localStart = if (span.start.toLocalDate() < day) 0 else span.start.hour * 60 + span.start.minute
            val localEnd = if (span.end.toLocalDate() > day) 24 * 60 else span.end.hour * 60 + span.end.minute
            CalendarPlacement(item, localStart, max(localStart + 20, localEnd))
        }.sortedWith(compareBy(CalendarPlacement::start).thenByDescending(CalendarPlacement::end))
        var group = mutableListOf<CalendarPlacement>()
        var until = 0
        fun finish() {
            val lanes = group.maxOfOrNull { it.lane + 1 } ?: 1
            group.forEach { it.lanes = lanes }
        }
        // A group grows while items start before its latest end. An item skips lanes held by
        // members still running at its start, so for 9:00–10:00, 9:30–10:30 and 10:15–11:00 the
        // third can reuse the first's lane.
        placed.forEach { item ->
            if (group.isNotEmpty() && item.start >= until) {
                finish()
                group = mutableListOf()
            }
            if (group.isEmpty()) until = 0
            val occupied = group.filter { it.end > item.start }.map(CalendarPlacement::lane).toSet()
            while (item.lane in occupied) item.lane++
            group += item
            until = max(until, item.end)
        }
        // Closes the last group; with no items nothing is set.
        finish()
        return placed
    }
}
