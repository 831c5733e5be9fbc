package online.lorratro.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Body of the Workspace content: header, sync status, reminder banner,
// search field, space filter chips and category menu.
@Composable
private fun workspaceContent(context: Context, repo: Repository, alarms: Reminders, categoryNames: List<String>, toggleTheme: () -> Unit, dark: Boolean, state: ScreenState, scope: CoroutineScope, ringing: State<List<Reminder>>, tab: MutableIntState, vacationUntil: State<Long?>, search: androidx.compose.runtime.MutableState<String>, space: androidx.compose.runtime.MutableState<String>, categoryMenu: androidx.compose.runtime.MutableState<Boolean>, category: androidx.compose.runtime.MutableState<String>) {
    Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.lorratro_logo),
            contentDescription = null,
            modifier = Modifier.size(40.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "LorraTro",
            modifier = Modifier.weight(1f),
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold
        )
        TextButton(onClick = toggleTheme) { Text(if (dark) "☀︎" else "☾", fontSize = 24.sp) }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Order sets precedence: a running sync wins over pending changes, which win over online
        // status. For example, pending = 3 with no sync shows "◷  3 modification(s) en attente".
        val syncText = when {
            state.syncing -> "↻  ${state.status}"
            state.pending > 0 -> "◷  ${state.pending} modification(s) en attente"
            else -> (if (state.online) "✓  " else "⚠  ") + state.status
        }
        Text(syncText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // Cannot be pressed while a sync is running.
        TextButton(onClick = { syncNow(scope, repo) }, enabled = !state.syncing) { Text("Synchroniser") }
    }
    if (ringingReminders(ringing).isNotEmpty()) {
        Button(onClick = { context.startActivity(Intent(context, ReminderActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) {
            Text("🔔 ${ringingReminders(ringing).size} rappel(s) · arrêter ou reporter")
        }
    }
    ConnectionHealthControl(repo, workspaceTab(tab) == 2)
    // Everything gated on tab < 2 belongs to tabs 0 and 1 only. On tab 2 the search, chips and
    // category menu are hidden. This link switches to tab 2 while alarms are disabled.
    if (workspaceTab(tab) < 2 && !alarms.enabled) TextButton(onClick = { setWorkspaceTab(tab, 2) }) {
        Text("Secours : fiabiliser les alarmes →")
    }
    if (workspaceTab(tab) < 2 && vacationUntil(vacationUntil) != null) {
        val until = vacationUntil(vacationUntil)
        // The non-null assertion relies on the check just above. Instant.toString gives an
        // ISO-8601 UTC string, which is what dateLabel receives.
        val label = dateLabel(java.time.Instant.ofEpochMilli(until!!).toString())
        Text("Vacances · rappels Pro en pause jusqu’au $label. Rappels Perso actifs.", fontSize = 13.sp)
    }
    if (workspaceTab(tab) < 2) {
    OutlinedTextField(
        value = searchQuery(search),
        onValueChange = { setSearchQuery(search, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (workspaceTab(tab) == 0) "Rechercher un rappel" else "Rechercher un événement") },
        trailingIcon = { if (searchQuery(search).isNotEmpty()) TextButton(onClick = { setSearchQuery(search, "") }) { Text("×") } },
        singleLine = true
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The first value of each pair is the key compared with spaceFilter. The second is display
        // text only.
        listOf("all" to "Tous", "pro" to "Pro", "personal" to "Perso").forEach { (value, label) ->
            FilterChip(
                selected = spaceFilter(space) == value,
                onClick = { selectSpace(value, space, search) },
                label = { spaceChipLabel(label, state, value, tab) }
            )
        }
    }
    // With no category names, the menu is not shown at all.
    if (categoryNames.isNotEmpty()) {
        Box {
            TextButton(onClick = { setCategoryMenuOpen(categoryMenu, true) }) {
                Text(if (categoryFilter(category).isBlank()) "Toutes les catégories ▾" else "${categoryFilter(category)} ▾")
            }
            DropdownMenu(expanded = isCategoryMenuOpen(categoryMenu), onDismissRequest = { setCategoryMenuOpen(categoryMenu, false) }) {
                // The empty first entry stands for "all categories". Picking it sets a blank
                // filter, which the button above labels "Toutes les catégories".
                listOf("").plus(categoryNames).forEach { name ->
                    DropdownMenuItem(
                        text = { Text(name.ifBlank { "Toutes les catégories" }) },
                        onClick = { setCategoryFilter(category, name); setCategoryMenuOpen(categoryMenu, false) }
                    )
                }
            }
        }
    }
    }
}
