package online.lorratro.app

internal suspend fun toggleCompleted(repo: Repository, item: Item) {
    // A missing "completed" key reads as false, so the first toggle sets true.
    val payload = clonePayload(item).put("completed", !item.payload.optBoolean("completed"))
    repo.save(item.copy(payload = payload))
}
