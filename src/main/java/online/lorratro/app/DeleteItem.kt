/*
 * Saves item flagged deleted; clears deleting only when save returns true.
 */
package online.lorratro.app

import androidx.compose.runtime.MutableState

internal suspend fun deleteItem(repo: Repository, item: Item, deleting: MutableState<Item?>) {
	if (repo.save(item.copy(deleted = true))) deleting.value = null
}
