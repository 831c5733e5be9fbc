/*
 * Saves updated item and clears selected only when save returns true.
 */
package online.lorratro.app

import androidx.compose.runtime.MutableState

internal suspend fun saveUpdatedItem(
	repo: Repository,
	updated: Item,
	selected: MutableState<Item?>
) {
	if (repo.save(updated)) selected.value = null
}
