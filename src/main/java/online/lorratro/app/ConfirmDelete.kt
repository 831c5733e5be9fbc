/*
 * Builds a click callback; only calling it sets delete to item.
 */
package online.lorratro.app

import androidx.compose.runtime.MutableState

internal fun confirmDelete(item: Item, delete: MutableState<Item?>) = { delete.value = item }
