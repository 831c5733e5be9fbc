package online.lorratro.app

import androidx.compose.runtime.MutableState

/**
 * Builds a click callback; only calling it sets conflict to item.
 */
internal fun showConflict(item: Item, conflict: MutableState<Item?>) = { conflict.value = item }
