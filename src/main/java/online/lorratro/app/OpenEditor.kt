/*
 * Builds a click callback; only calling it puts item into editor.
 */
package online.lorratro.app

import androidx.compose.runtime.MutableState

internal fun openEditor(item: Item, editor: MutableState<Item?>) = { editor.value = item }
