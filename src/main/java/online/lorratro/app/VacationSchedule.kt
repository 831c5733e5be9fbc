package online.lorratro.app

import java.time.Instant
import org.json.JSONObject

/**
 * A vacation item's span in epoch milliseconds, start included and end excluded.
 */
data class VacationPeriod(val id: String, val title: String, val start: Long, val end: Long) {
    fun json() = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("start", start)
        .put("end", end)
}

/**
 * The periods during which Pro reminders are held; Perso reminders ignore them.
 */
class VacationSchedule(val periods: List<VacationPeriod> = emptyList()) {
    /**
     * End of the pause running at now, or null when none runs. Overlapping or touching periods
     * make one pause, which ends with the last of them.
     */
    fun pausedUntil(now: Long): Long? {
        var until: Long? = null
        while (true) until = periods.filter { it.start <= (until ?: now) && it.end > (until ?: now) }
            .maxOfOrNull { it.end } ?: return until
    }

    /**
     * A due time inside a pause moves to the pause's end; any other stays as it is.
     */
    fun resumeAt(due: Long) = pausedUntil(due) ?: due

    fun nextStart(now: Long) = periods.filter { it.start > now }.minOfOrNull { it.start }

    companion object {
        /**
         * Only live, enabled vacations count (a missing flag reads as disabled, as the list shows
         * it), and a period with an unreadable time is skipped.
         */
        fun from(items: List<Item>) = VacationSchedule(
            items.filter { it.kind == "vacation" && !it.deleted && it.payload.optBoolean("enabled") }
                .mapNotNull { item ->
                    val start = instant(item.payload.optString("startAt")) ?: return@mapNotNull null
                    val end = instant(item.payload.optString("endAt")) ?: return@mapNotNull null
                    VacationPeriod(item.id, item.payload.optString("title"), start, end).takeIf { end > start }
                },
        )
    }
}

/**
 * The time an item rings: its reminderAt (a task's reminder, an event's alarm), or null when it has
 * none, is deleted or is a completed task.
 */
fun reminderMillis(item: Item): Long? =
    if (item.deleted || item.payload.optBoolean("completed")) null
    else instant(item.payload.optString("reminderAt"))

private fun instant(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
