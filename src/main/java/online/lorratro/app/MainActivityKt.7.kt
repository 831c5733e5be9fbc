package online.lorratro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of a task card: checkbox or spacer, the details column and the actions menu.
@Composable
private fun taskCardContent(
    item: Item,
    done: Boolean,
    complete: () -> Unit,
    readOnly: Boolean,
    ringing: Boolean,
    waiting: Boolean,
    conflict: () -> Unit,
    menu: MutableState<Boolean>,
    edit: () -> Unit,
    delete: () -> Unit
) {
    Row(
        Modifier.padding(start = 4.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only tasks get a checkbox, and it is disabled when read-only. Other kinds get a 12 dp
        // spacer in its place.
        if (item.kind == "task") Checkbox(done, { complete() }, enabled = !readOnly) else Spacer(Modifier.width(12.dp))
        // A ringing bell wins over the waiting dot, and the dot is hidden once the task is done.
        if (ringing) RingingBell() else if (waiting && !done) WaitingDot()
        Column(Modifier.weight(1f)) {
            Text(
                "${item.payload.optString("icon")} ${item.payload.optString("title")}".trim(),
                fontWeight = FontWeight.Medium,
                color = if (done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                textDecoration = if (done) TextDecoration.LineThrough else null
            )
            // Any other space value, including a missing one, is shown as "Pro".
            val personal = item.payload.optString("space") == "personal"
            Text(if (personal) "Perso" else "Pro", fontSize = 12.sp, color = spaceTint(personal))
            if (item.payload.optString("sourceName").isNotBlank()) Text("${item.payload.optString("sourceName")}${if (readOnly) " · lecture seule" else ""}", fontSize = 12.sp)
            // Tasks are dated by reminderAt, other kinds by startAt.
            val at = dateLabel(item.payload.optString(if (item.kind == "task") "reminderAt" else "startAt"))
            if (at.isNotBlank()) Text(at, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (ringing) Text("Sonnerie en cours", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // The conflict text only appears for pending items, and only reacts to taps while a
            // conflict exists.
            if (item.pending) Text(if (item.conflict) "⚠ Deux versions · toucher pour résoudre" else "◷ En attente de synchronisation", Modifier.clickable(enabled = item.conflict) { conflict() }, fontSize = 12.sp, color = MaterialTheme.colorScheme.tertiary)
        }
        Box {
            TextButton({ menu.value = true }) { Text("⋮") }
            // Every entry closes the menu before running its action.
            DropdownMenu(menu.value, { menu.value = false }) {
                if (!readOnly) DropdownMenuItem(text = { Text("Modifier") }, onClick = { menu.value = false; edit() })
                if (item.kind == "task") DropdownMenuItem(text = { Text(if (done) "Réactiver" else "Marquer terminé") }, onClick = { menu.value = false; complete() })
                if (item.conflict) DropdownMenuItem(text = { Text("Résoudre le conflit") }, onClick = { menu.value = false; conflict() })
                if (!readOnly) DropdownMenuItem(text = { Text("Supprimer") }, onClick = { menu.value = false; delete() })
            }
        }
    }
}
