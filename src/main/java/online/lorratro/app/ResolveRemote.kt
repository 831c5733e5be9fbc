package online.lorratro.app

import androidx.compose.runtime.MutableState

/**
 * Calls repo.resolve with false, then clears conflict once it returns.
 */
internal suspend fun resolveRemote(repo: Repository, item: Item, conflict: MutableState<Item?>) {
    repo.resolve(item, false)
    conflict.value = null
}
