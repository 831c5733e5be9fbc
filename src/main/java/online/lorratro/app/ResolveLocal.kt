package online.lorratro.app

import androidx.compose.runtime.MutableState

/**
 * Calls repo.resolve with true, then clears conflict once it returns.
 */
internal suspend fun resolveLocal(repo: Repository, item: Item, conflict: MutableState<Item?>) {
    repo.resolve(item, true)
    conflict.value = null
}
