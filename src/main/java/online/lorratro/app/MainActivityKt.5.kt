package online.lorratro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Laptop
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Workspace screen: the calendar tab fills the screen, the other tabs stack the header above a list
// of tasks or of linked devices.
@Composable
fun Workspace(
    context: Context,
    repo: Repository,
    alarms: Reminders,
    categoryNames: List<String>,
    toggleTheme: () -> Unit,
    dark: Boolean,
    state: ScreenState,
    scope: CoroutineScope
) {
    // Read once when first composed. Later changes to lastRang are not picked up by this remember.
    var ringing by remember { mutableStateOf(context.lastRang(repo.userId())) }
    var tab by remember { mutableIntStateOf(0) }
    // Restarts whenever tab changes but fetches only on tab 1. It clears the value first so an old
    // vacation end is not shown while loading. A failed fetch leaves null, and other tabs keep the
    // last value.
    val vacationUntil by produceState<OffsetDateTime?>(null, tab) {
        if (tab == 1) {
            value = null
            runCatching { repo.currentVacation() }.onSuccess { value = it }
        }
    }
    val search = remember { mutableStateOf("") }
    // Seeded once from state.spaceId. The value "all" means no space filter.
    val space = remember { mutableStateOf(state.spaceId) }
    val categoryMenu = remember { mutableStateOf(false) }
    val category = remember { mutableStateOf("") }
    // Recomputed on every recomposition. Done items are always dropped. A blank category or
    // search, or space "all", turns that filter off. Matching ignores case. Search looks at text,
    // category and space joined by spaces, and separately at the note.
    val rows = state.items.filter { !it.done && (category.value.isBlank() || it.category.equals(category.value, true)) && (space.value == "all" || it.space == space.value) && (search.value.isBlank() || "${it.text} ${it.category} ${it.space}".contains(search.value, true) || it.note.contains(search.value, true)) }
    // Read once and never refreshed while this screen stays composed.
    val waitingTasks = remember { context.waitingTasks() }
    val selectedDate = remember { mutableStateOf(LocalDate.now()) }
    val editor = remember { mutableStateOf<Item?>(null) }
    val delete = remember { mutableStateOf<Item?>(null) }
    val conflict = remember { mutableStateOf<Item?>(null) }
    val calendarMove = remember { mutableStateOf<Item?>(null) }
    // Seeded once from state.devices. Later changes to state do not reach it, so the device
    // actions below reload it from repo.
    val devices = remember { mutableStateOf(state.devices) }
    val renew = remember { mutableStateOf<Device?>(null) }

    // Opens the editor on a new item at the given day and minute of the day.
    fun create(kind: String, date: LocalDate, minute: Int) {
        selectedDate.value = date
        // "all" is not a real space, so new items fall back to "Personnel". The minute of the day
        // becomes HH:MM, e.g. 545 gives "09:05".
        editor.value = Item(kind, if (space.value == "all") "Personnel" else space.value, dateISO = date.toString(), time = String.format("%02d:%02d", minute / 60, minute % 60))
        tab = 0
    }

    Scaffold(
        containerColor = T.app(),
        floatingActionButton = {
            if (tab == 0) FloatingActionButton(
                onClick = { editor.value = Item("rappel", space.value.takeIf { it != "all" } ?: "Personnel") },
                containerColor = T.card(),
                contentColor = T.brand
            ) { Icon(Icons.Rounded.Add, null) }
        },
        bottomBar = {
            BetaBottomBar(tab) { tab = it }
        }
    ) { padding ->
        val header: @Composable () -> Unit = {
            WorkspaceContent(
                context,
                repo,
                alarms,
                categoryNames,
                toggleTheme,
                dark,
                state,
                scope,
                ringing,
                tab,
                vacationUntil,
                search,
                space,
                categoryMenu,
                category
            )
        }
        if (tab == 1) {
            Box(Modifier.padding(padding).fillMaxSize()) {
                // The header is handed to the pane instead of stacked above it. In the move
                // callback, calendarMove is cleared after the save whether it succeeded or not,
                // because runCatching swallows the failure.
                CalendarPane(
                    CalendarLayout.visible(rows, state.items),
                    selectedDate.value,
                    { selectedDate.value = it },
                    { editor.value = it },
                    { delete.value = it },
                    { conflict.value = it },
                    { item -> scope.launch { item.nextOccurrence()?.let { n -> runCatching { repo.deferItem(item, n, "Déplacé depuis le calendrier") }.onFailure { failure -> snack(failure.message) } } } },
                    { kind, date, minute -> create(kind, date, minute) },
                    waitingTasks,
                    header,
                    { item -> scope.launch { calendarMove.value = item; runCatching { repo.save(item) }; calendarMove.value = null } }
                )
            }
        } else Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
            header()
            // The bottom padding lets the last card scroll clear of the floating button.
            if (tab == 0) LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 96.dp)) {
                val tasks = orderedTasks(rows)
                // With no filter active this is a true empty list. Otherwise it offers to reset
                // all three filters at once.
                if (tasks.isEmpty()) item { if (search.value.isBlank() && space.value == "all" && category.value.isBlank()) Empty("L’esprit libre", "Ajoute un rappel avec le bouton +.") else { Empty("Aucun résultat", "Une recherche ou un filtre est actif."); TextButton({ space.value = "all"; search.value = ""; category.value = "" }) { Text("Effacer") } } }
                // Keys on id so each card keeps its identity when orderedTasks reorders the list.
                items(tasks, key = { it.id }) { item ->
                    TaskCard(item, waitingTasks.any { it.contains(item.id.toString()) }, { scope.launch { runCatching { repo.complete(item) }.onFailure { snack(it.message) } } }, { editor.value = it }, { delete.value = it }, { conflict.value = it })
                }
            } else LazyColumn(verticalArrangement = Arrangement.spacedBy(18.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
                item { Text("Ordinateurs liés", color = T.ink, fontWeight = FontWeight.Bold) }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(top = 24.dp)) {
                        Icon(Icons.Rounded.Laptop, null, tint = T.brand, modifier = Modifier.size(52.dp))
                        Text("Les notifications arrivent sur l’ordinateur indiqué lors de la commande.", fontWeight = FontWeight.Bold, color = T.ink)
                    }
                }
                items(devices.value.size) { index ->
                    val device = devices.value[index]
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(T.card()).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) { Text(device.name, fontWeight = FontWeight.Bold, color = T.ink); Text(if (device.active) "Actif" else "Suspendu", fontSize = 12.sp, color = Color.Gray) }
                        // A failed toggle is swallowed, but the list is still reloaded, so the row
                        // shows the server's state.
                        IconButton({ scope.launch { runCatching { repo.toggleDevice(device) }; devices.value = repo.devices() } }) { Icon(if (device.active) Icons.Rounded.PauseCircle else Icons.Rounded.PlayCircle, null, tint = T.blue) }
                        IconButton({ renew.value = device }) { Icon(Icons.Rounded.Sync, null, tint = T.violet) }
                        IconButton({ scope.launch { runCatching { repo.revokeDevice(device.id) }; devices.value = repo.devices() } }) { Icon(Icons.Rounded.Delete, null, tint = T.red) }
                    }
                }
            }
        }
    }
}
