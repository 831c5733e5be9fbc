package online.lorratro.app

import androidx.compose.runtime.MutableState

/**
 * Saves a copy flagged deleted, then clears delete without checking save's result.
 */
internal suspend fun markDeleted(repo: Repository, item: Item, delete: MutableState<Item?>) {
    repo.save(item.copy(deleted = true))
    delete.value = null
}
