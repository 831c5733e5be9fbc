package online.lorratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun headerSyncClick(scope: CoroutineScope, repo: Repository) {
    // runCatching routes sync failures to repo.diagnostic instead of letting them escape the
    // launched coroutine.
    scope.launch { runCatching { repo.sync() }.onFailure { repo.diagnostic("Synchronisation impossible", it) } }
}

/**
 * The search is cleared on every tab change so an old query does not filter the new space.
 */
private fun tabChangeClick(value: String, space: MutableState<String>, search: MutableState<String>) {
    setSpace(space, value)
    setSearch(search, "")
}

// Tab 0 counts only tasks, the other tabs count tasks and events.
@Composable
private fun tabCountLabel(label: String, state: ScreenState, value: String, tab: MutableIntState) {
    // Deleted items are never counted. The value "all" matches every space; otherwise the
    // payload's "space" must equal it.
    val relevant = state.items.filter { item ->
        val inTab = if (selectedTab(tab) == 0) item.kind == "task" else item.kind in listOf("task", "event")
        !item.deleted && inTab && (value == "all" || item.payload.optString("space") == value)
    }
    Text("$label (${relevant.size})")
}

private fun itemOpenClick(scope: CoroutineScope, repo: Repository, item: Item) {
    scope.launch { runCatching { repo.open(item) }.onFailure { repo.diagnostic("Ouverture impossible dans Outlook", it) } }
}

private fun itemMoveClick(scope: CoroutineScope, repo: Repository, calendarMove: MutableState<Item?>, item: Item) {
    // Recurring events are not moved here; the item is stored in calendarMove for a separate step.
    // Other items, including single events, move at once.
    if (item.kind == "event" && item.payload.optBoolean("eventRecurring")) {
        setCalendarMove(calendarMove, item)
    } else {
        scope.launch { runCatching { repo.move(item) }.onFailure { repo.diagnostic("Déplacement impossible", it) } }
    }
}

private fun workspaceLazyList(state: ScreenState, deviceDialog: MutableState<Boolean>, repo: Repository, conflict: MutableState<Item?>, scope: CoroutineScope, renew: MutableState<Boolean>, lazy: LazyListScope) {
    lazy.item { OutlinedButton({ setDevices(deviceDialog, true) }, Modifier.fillMaxWidth()) { Text("Appareils") } }
    lazy.item { HorizontalDivider() }
    lazy.item { Text("Partage", fontWeight = FontWeight.SemiBold) }
    lazy.item { syncItem(repo, state) }
    lazy.item { SharedHistory(repo) }
    lazy.item { historyItem(repo, state) }
    lazy.item {
        Text("Mon compte LorraTro", fontSize = 23.sp, fontWeight = FontWeight.Medium)
        // Without a session, an empty line is shown.
        Text(state.session?.email ?: "")
    }
    lazy.item {
        Card {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Synchronisation", fontWeight = FontWeight.SemiBold)
                Text(state.status)
                // The line is hidden until a sync time exists.
                state.lastSyncedAt?.let {
                    // Epoch milliseconds are shown in the device's zone; 0 in UTC reads
                    // "01.01.1970 00:00:00".
                    val lastSync = Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))
                    Text("Dernière confirmation VPS : $lastSync", fontSize = 14.sp)
                }
                Text(
                    "Le VPS conserve les données de référence. Le cache de cet appareil est chiffré ; les modifications attendent sa confirmation. Outlook et Google conservent les copies des comptes reliés.",
                    fontSize = 14.sp
                )
            }
        }
    }
    val conflicts = state.items.filter { it.conflict }
    // Lazy list keys must be unique, so the "conflict:" prefix keeps these keys apart from any
    // other items that use the raw id.
    lazy.items(conflicts, key = { "conflict:${it.id}" }) {
        ConflictCard(it) { conflict.value = it }
    }
    lazy.item { Text("Conflits") }
    lazy.item { renewItem(state, scope, repo, renew) }
}
