package online.lorratro.app

import androidx.compose.runtime.MutableState

/**
 * Closes the editor only when save returns true; otherwise it stays open.
 */
internal suspend fun saveEditedItem(repo: Repository, updated: Item, editor: MutableState<Item?>) {
    if (repo.save(updated)) editor.value = null
}
