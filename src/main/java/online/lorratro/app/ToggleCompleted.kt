package online.lorratro.app

import org.json.JSONObject

internal suspend fun toggleCompleted(repo: Repository, item: Item) {
    // A missing "completed" key reads as false, so the first toggle sets true.
    val payload = item.clonePayload().put("completed", !item.payload.optBoolean("completed"))
    repo.save(item.copy(payload = payload))
}

// A deep copy of the payload: edits to it leave item.payload as stored.
internal fun Item.clonePayload() = JSONObject(payload.toString())
