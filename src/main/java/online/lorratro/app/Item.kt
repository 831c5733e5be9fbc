/*
 * One synced record: its kind, its JSON payload, and the local deletion, pending, conflict and
 * revision state.
 */
package online.lorratro.app

import org.json.JSONObject

data class Item(
    val id: String,
    val kind: String,
    val payload: JSONObject,
    val deleted: Boolean = false,
    val pending: Boolean = false,
    val conflict: Boolean = false,
    val revision: String? = null,
    val sequence: Long = 0,
)
