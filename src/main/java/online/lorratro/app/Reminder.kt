/*
 * Holds one reminder occurrence with its trigger time, current due time and status, and writes it
 * as a JSON object for storage.
 */
package online.lorratro.app

import org.json.JSONObject

data class Reminder(
    val id: String,
    val at: Long,
    val due: Long,
    val title: String,
    val status: String = "scheduled",
    val readOnly: Boolean = false,
    val kind: String = "task",
    val space: String = "pro",
    val sharedActionId: String? = null,
) {
    /**
     * A missing sharedActionId is written as JSON null, which ReminderLedger.from drops through
     * its "null" check.
     */
    fun json() = JSONObject()
        .put("id", id)
        .put("at", at)
        .put("due", due)
        .put("title", title)
        .put("status", status)
        .put("readOnly", readOnly)
        .put("kind", kind)
        .put("space", space)
        .put("sharedActionId", sharedActionId ?: JSONObject.NULL)
}
