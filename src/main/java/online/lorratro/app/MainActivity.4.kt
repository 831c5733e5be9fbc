package online.lorratro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Builds the dropdown menu items of the task card and their click handlers. Each click
// closes the menu before running its action.
// Used here, declared elsewhere in this file:
//   private fun setMenuExpanded(menuDelegate: MutableState<Boolean>, value: Boolean)

@Composable
private fun taskCardMenuItems(
    readOnly: Boolean,
    edit: () -> Unit,
    item: Item,
    complete: () -> Unit,
    conflict: () -> Unit,
    delete: () -> Unit,
    menuDelegate: MutableState<Boolean>,
    done: Boolean,
    dropdownScope: ColumnScope,
) {
    // Edit, complete and delete stay visible but disabled when readOnly.
    DropdownMenuItem(
        text = { Text("Modifier") },
        onClick = {
            setMenuExpanded(menuDelegate, false)
            edit()
        },
        enabled = !readOnly,
    )
    // Shown only when kind is exactly "task"; the label flips with done, so the same complete()
    // callback serves both directions.
    if (item.kind == "task") {
        DropdownMenuItem(
            text = { Text(if (done) "Marquer à faire" else "Terminer") },
            onClick = {
                setMenuExpanded(menuDelegate, false)
                complete()
            },
            enabled = !readOnly,
        )
    }
    // The only item not gated on readOnly, so a conflict can still be opened on a read-only card.
    if (item.conflict) {
        DropdownMenuItem(
            text = { Text("Voir le conflit") },
            onClick = {
                setMenuExpanded(menuDelegate, false)
                conflict()
            },
        )
    }
    DropdownMenuItem(
        text = { Text("Supprimer") },
        onClick = {
            setMenuExpanded(menuDelegate, false)
            delete()
        },
        enabled = !readOnly,
    )
}
