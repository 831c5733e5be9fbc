/*
 * Keeps one owner's reminder entries and moves them between the statuses scheduled, snoozed,
 * ringing and stopped. reconcile rebuilds the entries from the items and carries earlier statuses
 * over. fire starts due reminders ringing, act snoozes or stops one, and nextWake gives the next
 * time the code must run again. Vacations pause every reminder except personal ones, and json and
 * from round-trip the whole state.
 */
package online.lorratro.app

import org.json.JSONArray
import org.json.JSONObject

class ReminderLedger(
    var owner: String = "",
    var baseline: Long = 0,
    var entries: List<Reminder> = emptyList(),
    var vacations: VacationSchedule = VacationSchedule(),
) {
    /**
     * A new owner resets baseline to now and clears the entries, so no status carries over from
     * one user to another.
     */
    fun reconcile(user: String, items: List<Item>, now: Long) {
        if (owner != user) {
            owner = user
            baseline = now
            entries = emptyList()
        }
        // New entries timed before baseline start out stopped rather than ringing at once.
        if (baseline == 0L) baseline = now
        vacations = VacationSchedule.from(items)
        val previous = entries.associateBy { it.id }
        entries = items.mapNotNull { item ->
            val at = reminderMillis(item) ?: return@mapNotNull null
            // A previous entry is only kept when its time is unchanged
            val old = previous[item.id]?.takeIf { it.at == at }
            val shared = SharedAlarms.state(item, items)
            // A shared action id that differs from the kept entry's overrides the carried status;
            // with no kept entry, any id counts as changed.
            val sharedActionChanged = shared.actionId != null && shared.actionId != old?.sharedActionId
            val status = if (sharedActionChanged) {
                if (shared.stopped || (old == null && shared.due < baseline)) "stopped" else "scheduled"
            } else old?.status ?: if (at < baseline && previous[item.id] == null) "stopped" else "scheduled"
            Reminder(
                item.id,
                at,
                if (shared.actionId != null) shared.due else old?.due ?: at,
                item.payload.optString("title", "Rappel"),
                status,
                item.payload.optBoolean("readOnly"),
                item.kind,
                item.payload.optString("space", "pro"),
                shared.actionId,
            )
        }
    }

    /**
     * Non-personal reminders are paused whenever vacations.pausedUntil(now) returns a time.
     */
    private fun paused(reminder: Reminder, now: Long) =
        reminder.space != "personal" && vacations.pausedUntil(now) != null

    fun sounding(now: Long) = entries.filter { it.status == "ringing" && !paused(it, now) }

    fun nextWake(now: Long) = entries.mapNotNull {
        when (it.status) {
            "scheduled", "snoozed" -> {
                // Past-due entries are clamped to now, and non-personal ones are then moved by
                // vacations.resumeAt.
                val due = maxOf(now, it.due)
                if (it.space == "personal") due else vacations.resumeAt(due)
            }
            "ringing" -> if (it.space != "personal")
                // A ringing non-personal entry wakes at the end of the current pause, or else at
                // the next vacation start; ringing personal entries add no wake time.
                vacations.pausedUntil(now) ?: vacations.nextStart(now)
            else null
            else -> null
        }
    }.minOrNull()

    fun fire(now: Long) {
        entries = entries.map {
            // Paused entries stay unchanged and are checked again on a later call.
            if (it.status in setOf("scheduled", "snoozed") && it.due <= now && !paused(it, now))
                it.copy(status = "ringing")
            else it
        }
    }

    fun act(id: String, at: Long, action: String, until: Long) {
        entries = entries.map {
            // Id and at together pick one occurrence; any action other than snooze stops it, and
            // entries that are not ringing are ignored.
            if (it.id == id && it.at == at && it.status == "ringing")
                it.copy(
                    due = if (action == "snooze") until else it.due,
                    status = if (action == "snooze") "snoozed" else "stopped",
                )
            else it
        }
    }

    fun json() = JSONObject()
        .put("owner", owner)
        .put("baseline", baseline)
        .put("entries", JSONArray(entries.map { it.json() }))
        .put("vacations", JSONArray(vacations.periods.map { it.json() }))

    companion object {
        // Missing required fields make getString or getLong throw, while readOnly, kind, space and
        // vacations fall back to defaults.
        fun from(json: JSONObject): ReminderLedger {
            val array = json.getJSONArray("entries")
            return ReminderLedger(
                json.getString("owner"),
                json.getLong("baseline"),
                (0 until array.length()).map {
                    val value = array.getJSONObject(it)
                    Reminder(
                        value.getString("id"),
                        value.getLong("at"),
                        value.getLong("due"),
                        value.getString("title"),
                        value.getString("status"),
                        value.optBoolean("readOnly"),
                        value.optString("kind", "task"),
                        value.optString("space", "pro"),
                        value.optString("sharedActionId")
                            .takeIf { id -> id.isNotBlank() && id != "null" },
                    )
                },
                VacationSchedule(
                    (json.optJSONArray("vacations") ?: JSONArray()).let { value ->
                        (0 until value.length()).map { index ->
                            val raw = value.getJSONObject(index)
                            VacationPeriod(
                                raw.getString("id"),
                                raw.getString("title"),
                                raw.getLong("start"),
                                raw.getLong("end"),
                            )
                        }
                    },
                ),
            )
        }
    }
}
