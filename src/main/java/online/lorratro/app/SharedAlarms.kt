/*
 * Works out the current alarm state of an item's reminder by replaying the shared "alarm" action
 * items that target it, and builds new stop or snooze action items. state starts from the reminder
 * time and lets each matching action change it in turn. action writes the same JSON fields that
 * state reads back.
 */
package online.lorratro.app

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object SharedAlarms {
  fun state(item: Item, items: List<Item>): SharedAlarmState {
    // When reminderMillis gives null, the result is a state built from 0.
    val due = reminderMillis(item) ?: return SharedAlarmState(0)
    var state = SharedAlarmState(due)
    // Applied in order: synced records by sequence, pending ones last, then by issue time.
    items.filter {
      // Only actions for this item's current occurrence count, so actions recorded for an earlier
      // occurrence are ignored.
      it.kind == "alarm" && !it.deleted && it.payload.optString("targetId") == item.id &&
        millis(it.payload.optString("occurrenceAt")) == due
    }.sortedWith(compareBy<Item> { if (it.pending) Long.MAX_VALUE else it.sequence }.thenBy { millis(it.payload.optString("issuedAt")) ?: 0L }).forEach { action ->
      val payload = action.payload
      // due moves with each snooze, so a later action aimed at the old time is skipped. Example:
      // due 9:00, snooze forAt 9:00 to 9:10, then stop forAt 9:00 is ignored because due is now
      // 9:10.
      if (millis(payload.optString("forAt")) != state.due) return@forEach
      when (payload.optString("action")) {
        "stop" -> state = state.copy(stopped = true, actionId = action.id)
        "snooze" -> millis(payload.optString("wakeAt"))?.let { state = SharedAlarmState(it, false, action.id) }
      }
    }
    return state
  }
  /**
   * reminderMillis(item) must not be null, or the !! throws. A null wake is stored as JSON null.
   */
  fun action(item: Item, due: Long, action: String, wake: Long?, now: Long = System.currentTimeMillis()): Item =
    Item(UUID.randomUUID().toString(), "alarm", JSONObject()
      .put("title", if (action == "stop") "Arrêt de la sonnerie" else "Report de la sonnerie")
      .put("targetId", item.id).put("occurrenceAt", Instant.ofEpochMilli(reminderMillis(item)!!).toString())
      .put("forAt", Instant.ofEpochMilli(due).toString()).put("action", action)
      .put("wakeAt", wake?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
      .put("issuedAt", Instant.ofEpochMilli(now).toString()).put("readOnly", true))
  /**
   * Takes an ISO-8601 instant; a blank or malformed string gives null instead of throwing.
   */
  private fun millis(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}
