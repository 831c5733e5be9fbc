/*
 * Converts between an event's start and its reminder time. It reads the gap from a JSON payload,
 * either as one of the preset lengths or as raw minutes. It also builds ISO-8601 reminder instants
 * from a minute offset or from a local clock time, throwing IllegalArgumentException with a
 * user-facing message when the input is invalid.
 */
package online.lorratro.app

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

object EventAlarms {
    val presets = listOf(15L, 30L, 60L, 24 * 60L)

    /**
     * This returns a preset only when the gap matches it exactly, so a 45-minute gap gives null. A
     * missing or unparsable field also gives null.
     */
    fun preset(payload: JSONObject): Long? = try {
        val before = Duration.between(
            Instant.parse(payload.getString("reminderAt")),
            Instant.parse(payload.getString("startAt"))
        )
        presets.firstOrNull { before == Duration.ofMinutes(it) }
    } catch (_: Exception) {
        null
    }

    fun minutes(payload: JSONObject): Long? = try {
        // toMinutes drops any leftover seconds, and a reminder set after the start gives a
        // negative value.
        Duration.between(
            Instant.parse(payload.getString("reminderAt")),
            Instant.parse(payload.getString("startAt"))
        ).toMinutes()
    } catch (_: Exception) {
        null
    }

    fun before(start: Instant, minutes: String): String {
        val value = minutes.toLongOrNull()
            ?: throw IllegalArgumentException("Choisis un délai de 0 à 43 200 minutes.")
        // 43,200 minutes is 30 days. For example, "90" gives start minus 5,400 seconds.
        if (value !in 0..43_200) throw IllegalArgumentException("Choisis un délai de 0 à 43 200 minutes.")
        return start.minusSeconds(value * 60).toString()
    }

    fun at(start: Instant, local: LocalDateTime, zone: ZoneId = ZoneId.systemDefault()): String {
        // No valid offset means the local time falls in a daylight-saving gap.
        if (zone.rules.getValidOffsets(local).isEmpty()) {
            throw IllegalArgumentException("Cette heure n’existe pas ce jour-là. Choisis une autre heure.")
        }
        val remind = local.atZone(zone).toInstant()
        // A reminder exactly at the start is accepted.
        if (remind.isAfter(start)) {
            throw IllegalArgumentException("L’alarme doit être prévue au plus tard au début de l’événement.")
        }
        return remind.toString()
    }
}
