/*
 * Moves a task or event by whole days and an optional minute offset. It returns an updated copy,
 * or null when the move is refused or changes nothing. Start, end and all-day flag come from
 * CalendarLayout.span, and the new times go into a copied payload.
 */
package online.lorratro.app

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.roundToInt
import org.json.JSONObject

object CalendarMove {
    /** Déplace une occurrence calendrier sans convertir implicitement une tâche en bloc horaire. */
    fun shifted(item: Item, days: Long, minutes: Double = 0.0, byDay: Boolean = false, zone: ZoneId = ZoneId.systemDefault()): Item? {
        val span = CalendarLayout.span(item, zone) ?: return null
        if (item.conflict || item.payload.optBoolean("readOnly")) return null
        var start = span.start.toLocalDateTime().plusDays(days)
        if (!byDay && !span.allDay) {
            val raw = span.start.hour * 60 + span.start.minute + minutes
            // The minute offset is rounded to 15 and kept within 00:00–23:45 of the date; e.g.
            // 9:07 plus 20 gives 567, which becomes 570 (9:30).
            val snapped = ((raw / 15.0).roundToInt() * 15).coerceIn(0, 24 * 60 - 15)
            start = start.toLocalDate().atTime(snapped / 60, snapped % 60)
        }
        // Une transition sur un fuseau saute l'heure inexistante ; l'occurrence reste donc inchangée.
        if (zone.rules.getValidOffsets(start).isEmpty()) return null
        // An ambiguous local time keeps the original offset.
        val zonedStart = ZonedDateTime.ofLocal(start, zone, span.start.offset)
        if (zonedStart.toInstant() == span.start.toInstant()) return null
        // A copy made through the JSON string leaves the source payload untouched.
        val payload = JSONObject(item.payload.toString())
        if (item.kind == "task") {
            if (span.allDay) payload.put("dueDate", zonedStart.toLocalDate().toString()) else payload.put("reminderAt", zonedStart.toInstant().toString())
        } else {
            val delta = Duration.between(span.start, zonedStart)
            payload.put("startAt", zonedStart.toInstant().toString())
                .put("endAt", if (span.allDay) span.end.plusDays(days).toInstant().toString() else span.end.toInstant().plus(delta).toString())
            payload.optString("reminderAt").takeIf { it.isNotBlank() && it != "null" }?.let { payload.put("reminderAt", Instant.parse(it).plus(delta).toString()) }
        }
        return item.copy(payload = payload)
    }
}
