/*
 * Builds the app's whole Compose interface around a Repository whose state flow is collected in
 * LorraTro. LorraTroContent uses that state to choose between login, device access and the
 * workspace, and keeps the dark-theme choice in local preferences. Workspace creates the screen's
 * MutableState objects (tab, filters, selected day and the item each dialog is showing) and passes
 * them down to the header, the task list, the calendar pane and the settings list, which change
 * them through small get and set helpers. An edit goes through Editor: saveItem checks its text
 * fields and builds a new payload, and the caller's save lambda then hands the item copy to the
 * repository in a coroutine. Failed sync and move calls are written to the state's error through
 * diagnostic and shown in a single dialog.
 */
package online.lorratro.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Laptop
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The single activity. It reads the repository from the application object, shows LorraTro, and
 * runs live observation only while the activity is started.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast requires the application class to be LorraTroApplication; any other class makes
        // onCreate throw ClassCastException.
        val repository = (application as LorraTroApplication).repository
        // A missing "invitation" extra becomes an empty string, so the account-creation form then
        // starts with a blank code field.
        setContent { LorraTro(repository, intent.getStringExtra("invitation").orEmpty()) }
        // repeatOnLifecycle cancels observeLive when the activity stops and calls it again each
        // time the activity returns to STARTED, so live observation runs only while the screen is
        // visible.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { repository.observeLive() } }
    }
}

/**
 * Starts a sync in the given scope and returns at once. runCatching stops a thrown error from
 * reaching the scope and turns it into the error dialog's text.
 */
private fun syncNow(scope: CoroutineScope, repo: Repository) {
    scope.launch { runCatching { repo.sync() }.onFailure { repo.diagnostic("Synchronisation impossible", it) } }
}

/**
 * The search is cleared on every space change so an old query does not filter the new space.
 */
private fun selectSpace(value: String, space: MutableState<String>, search: MutableState<String>) {
    // Space values are "all", "pro" or "personal", as passed by the chips in workspaceContent.
    setSpace(space, value)
    setSearch(search, "")
}

// Tab 0 counts only tasks, the other tabs count tasks and events.
@Composable
private fun spaceChipLabel(label: String, state: ScreenState, value: String, tab: MutableIntState) {
    // The count ignores the search and category filters. Each chip therefore shows how many items
    // its space holds in the current tab, not how many rows are currently listed.
    val relevant = state.items.filter { item ->
        val inTab = if (getTab(tab) == 0) item.kind == "task" else item.kind in listOf("task", "event")
        // Deleted items never count. "all" counts every space; for example, 2 pro tasks and 1
        // personal task give "Tous (3)" on tab 0 and "Pro (2)" on the Pro chip.
        !item.deleted && inTab && (value == "all" || item.payload.optString("space") == value)
    }
    // The count is recomputed on every recomposition of the chip, from the full item list held in
    // the state.
    Text("$label (${relevant.size})")
}

// Shows a failed action in the error dialog, with its cause.
private fun Repository.diagnostic(message: String, error: Throwable) {
    // Replaces the whole ScreenState with a copy that carries the error, which makes
    // LorraTroContent open its dialog. When the Throwable has no message, its toString is used
    // instead, e.g. "Déplacement impossible : java.io.IOException".
    state.value = state.value.copy(error = "$message : ${error.message ?: error}")
}

/**
 * Receives an item the calendar pane has moved, already carrying its new times.
 */
private fun moveItem(scope: CoroutineScope, repo: Repository, calendarMove: MutableState<Item?>, item: Item) {
    // A recurring event is held in calendarMove for the "Déplacer la série ?" dialog, because
    // moving it moves every occurrence. Nothing is saved until that dialog is confirmed.
    if (item.kind == "event" && item.payload.optBoolean("eventRecurring")) {
        setCalendarMove(calendarMove, item)
    } else {
        // Any other item is saved at once through the two-argument saveItem. A failure only shows
        // the error dialog.
        scope.launch { runCatching { saveItem(repo, item) }.onFailure { repo.diagnostic("Déplacement impossible", it) } }
    }
}

/**
 * Fills the settings tab (tab 2) in a fixed order: the devices button, the sharing cards, the
 * category and vacation controls, the account, the sync status, the conflicts, remote maintenance
 * and logout. It is a plain function rather than a composable because it only adds items to the
 * LazyListScope it is given; each item lambda is composed later by the list.
 */
private fun workspaceLazyList(state: ScreenState, deviceDialog: MutableState<Boolean>, repo: Repository, conflict: MutableState<Item?>, scope: CoroutineScope, confirmLogout: MutableState<Boolean>, lazy: LazyListScope) {
    // Only sets the flag; Workspace shows ConnectedDevicesDialog while the flag is true.
    lazy.item { OutlinedButton({ setDevices(deviceDialog, true) }, Modifier.fillMaxWidth()) { Text("Appareils") } }
    lazy.item { HorizontalDivider() }
    lazy.item { Text("Partage", fontWeight = FontWeight.SemiBold) }
    // Each of these cards reads what it needs from the repository or from state.items itself.
    lazy.item { syncItem(repo, state) }
    lazy.item { SharedHistory(repo) }
    lazy.item { historyItem(repo, state) }
    lazy.item { CategoryControls(repo, state.items) }
    lazy.item { VacationControls(repo, state.items) }
    lazy.item {
        Text("Mon compte LorraTro", fontSize = 23.sp, fontWeight = FontWeight.Medium)
        // Shows an empty line when the state has no session or no e-mail.
        Text(state.session?.email ?: "")
    }
    lazy.item {
        Card {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Synchronisation", fontWeight = FontWeight.SemiBold)
                Text(state.status)
                // Hidden until a first confirmed sync time is known. lastSyncedAt holds epoch
                // milliseconds and is shown in the device's time zone.
                state.lastSyncedAt?.let {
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
    // Conflicts are taken from the full item list, so they appear here whatever search, space or
    // category filter the other tabs use.
    val conflicts = state.items.filter { it.conflict }
    lazy.item { Text("Conflits") }
    // The keys give each conflict card a stable identity as the list changes. A tap sets the
    // shared conflict state, which opens Workspace's two-versions dialog.
    lazy.items(conflicts, key = { "conflict:${it.id}" }) {
        ConflictCard(it) { conflict.value = it }
    }
    lazy.item { RemoteMaintenanceSettings() }
    // The same scope and confirmLogout state from Workspace are passed on, so the confirmation
    // step is not lost when this list item leaves the screen.
    lazy.item { logoutItem(state, scope, repo, confirmLogout) }
}

// What this device still has to send, and the button that sends it now.
@Composable
private fun syncItem(repo: Repository, state: ScreenState) {
    // This card has its own scope, tied to its place in the composition, to launch the sync.
    val scope = rememberCoroutineScope()
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // pending counts this device's unconfirmed changes; for example, 3 gives "3
            // modification(s) en attente du VPS".
            Text(if (state.pending > 0) "${state.pending} modification(s) en attente du VPS" else "Aucune modification en attente")
            // Disabled while a sync is running, so this button cannot start a second sync
            // alongside it.
            Button(onClick = { syncNow(scope, repo) }, enabled = !state.syncing) { Text("Synchroniser") }
        }
    }
}

// The account's shared changes as the VPS lists them, newest first; those still current can be undone.
@Composable
private fun SharedHistory(repo: Repository) {
    val scope = rememberCoroutineScope()
    // null means nothing has been loaded yet. This keeps "Aucune modification partagée." hidden
    // until the VPS has answered once with an empty list.
    val entries = remember { mutableStateOf<List<JSONObject>?>(null) }
    // Holds the last load's failure text and is cleared by the next successful load.
    val error = remember { mutableStateOf<String?>(null) }
    // A failed load keeps the last list and says why.
    val load: () -> Unit = {
        scope.launch { runCatching { repo.sharedHistory() }.onSuccess { entries.value = it; error.value = null }.onFailure { error.value = "Historique indisponible : ${it.message}" } }
    }
    // Loads once when the card enters the composition, and again only if a different repository is
    // passed in.
    LaunchedEffect(repo) { load() }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Historique partagé", fontWeight = FontWeight.SemiBold)
            // Shown above the list, which keeps its previous entries.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (entries.value?.isEmpty() == true) Text("Aucune modification partagée.")
            // The newest twenty entries.
            entries.value.orEmpty().take(20).forEach { entry ->
                val after = entry.getJSONObject("after")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A blank or missing title shows as "Sans titre".
                        Text(after.getJSONObject("payload").optString("title").ifBlank { "Sans titre" })
                        // Without "before" the entry created the record.
                        val change = if (entry.optJSONObject("before") == null) "Créé" else if (after.optBoolean("deleted")) "Supprimé" else "Modifié"
                        // optLong gives 0 when the entry has no version, e.g. "Modifié · version
                        // 0".
                        Text("$change · version ${after.optLong("version")}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The undo button appears only when the entry carries canUndo set to true. The
                    // list reloads only when undoShared returns true, so a refused undo leaves the
                    // list unchanged.
                    if (entry.optBoolean("canUndo")) TextButton({ scope.launch { if (repo.undoShared(entry)) load() } }) { Text("Annuler") }
                }
            }
            // Manual reload, using the same load lambda as the first load.
            TextButton(load) { Text("Actualiser") }
        }
    }
}

// The changes of this device that the VPS has not confirmed yet (conflicts are listed apart).
@Composable
private fun historyItem(repo: Repository, state: ScreenState) {
    // Reads flags from the state's items, so this list follows the repository state without a load
    // of its own.
    val waiting = state.items.filter { it.pending && !it.conflict }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Sur cet appareil", fontWeight = FontWeight.SemiBold)
            if (waiting.isEmpty()) Text("Toutes les modifications sont confirmées par le VPS.")
            // Lists every waiting item on its own line, each marked with ◷, with no limit on the
            // count.
            waiting.forEach { Text("◷ ${it.payload.optString("title").ifBlank { "Sans titre" }}", fontSize = 14.sp) }
            // Runs directly in the click handler without a coroutine, unlike the sync button.
            TextButton({ repo.refreshFromCache() }) { Text("Relire le cache chiffré") }
        }
    }
}

/**
 * A tappable card for one conflicting item in the settings list. The caller's onClick opens the
 * dialog where the user chooses which copy to keep.
 */
@Composable
private fun ConflictCard(item: Item, onClick: () -> Unit) {
    Card(onClick, Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(item.payload.optString("title").ifBlank { "Sans titre" }, fontWeight = FontWeight.SemiBold)
            // The same warning text that taskCardContent shows under a conflicting task.
            Text("⚠ Deux versions · toucher pour résoudre", fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
        }
    }
}

// Logging out takes two steps: the button, then its confirmation in place.
@Composable
private fun logoutItem(state: ScreenState, scope: CoroutineScope, repo: Repository, confirmLogout: MutableState<Boolean>) {
    // confirmLogout lives in Workspace, so an open confirmation stays open while the settings list
    // scrolls this item away and back.
    if (!getConfirmLogout(confirmLogout)) OutlinedButton({ setConfirmLogout(confirmLogout, true) }, Modifier.fillMaxWidth()) { Text("Se déconnecter") }
    else Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Se déconnecter de cet appareil ?", fontWeight = FontWeight.SemiBold)
            // Repository.logout refuses while changes wait, so the step says so first.
            if (state.pending > 0) Text("${state.pending} modification(s) attendent encore le VPS : synchronise avant de te déconnecter.", color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The confirmation closes once logout returns, whatever the result. The button is
                // disabled while a sync runs.
                Button({ scope.launch { repo.logout(); setConfirmLogout(confirmLogout, false) } }, enabled = !state.syncing) { Text("Se déconnecter") }
                // Cancelling only closes the step and calls nothing on the repository.
                TextButton({ setConfirmLogout(confirmLogout, false) }) { Text("Annuler") }
            }
        }
    }
}

/**
 * Centred placeholder for an empty list: a large title above a muted subtitle, with 40 dp of
 * padding above and below.
 */
@Composable
private fun Empty(title: String, subtitle: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 22.sp)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * One card for a task or an event. It shows the checkbox, the state markers, and a menu of the
 * given callbacks. With doubleTap the card opens through calendarOpen, keyed by the item id;
 * otherwise a single click calls edit.
 */
@Composable
fun TaskCard(
    item: Item,
    edit: () -> Unit,
    delete: () -> Unit,
    conflict: () -> Unit,
    complete: () -> Unit,
    doubleTap: Boolean = false,
    waiting: Boolean = false,
) {
    val done = item.payload.optBoolean("completed")
    val ctx = LocalContext.current
    // remember(ctx) fetches the Reminders object once per context rather than on every
    // recomposition.
    val alarms = remember(ctx) { Reminders.get(ctx) }
    // Collecting active recomposes the card whenever the list of ringing reminders changes.
    val active by alarms.active.collectAsState()
    // A reminder belongs to this card when its id equals the item id. A completed task never shows
    // as ringing, even while its alarm is active.
    val rings = !done && active.any { it.id == item.id }
    // A read-only item gets no tick action and no edit or delete entry, though the card itself
    // still calls edit.
    val readOnly = item.payload.optBoolean("readOnly")
    // The menu's open flag, kept per card. Because the Rappels list keys cards by id, the flag
    // stays with its item when the order changes.
    val menu = remember { mutableStateOf(false) }
    Card(
        Modifier
            .fillMaxWidth()
            .then(if (doubleTap) Modifier.calendarOpen(item.id, edit) else Modifier.clickable(onClick = edit)),
        RoundedCornerShape(14.dp),
    ) {
        // taskCardContent builds the card's row and its own menu from menu, edit, complete,
        // conflict and delete.
        taskCardContent(item, done, complete, readOnly, rings, waiting, conflict, menu, edit, delete)
    }
}

/**
 * Closes the card's menu; taskCardMenuItems calls it before each action.
 */
private fun setMenuExpanded(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}

// Builds the dropdown menu items of the task card and their click handlers. Each click
// closes the menu before running its action.

@Composable
private fun taskCardMenuItems(
    readOnly: Boolean,
    edit: () -> Unit,
    item: Item,
    complete: () -> Unit,
    conflict: () -> Unit,
    delete: () -> Unit,
    menu: MutableState<Boolean>,
    done: Boolean,
    dropdownScope: ColumnScope,
) {
    DropdownMenuItem(
        text = { Text("Modifier") },
        onClick = {
            setMenuExpanded(menu, false)
            edit()
        },
        enabled = !readOnly,
    )
    // Only tasks get a completion entry; its label switches between the two states using done.
    if (item.kind == "task") {
        DropdownMenuItem(
            text = { Text(if (done) "Marquer à faire" else "Terminer") },
            onClick = {
                setMenuExpanded(menu, false)
                complete()
            },
            enabled = !readOnly,
        )
    }
    // The conflict entry appears only for an item in conflict, and stays enabled even when the
    // item is read-only.
    if (item.conflict) {
        DropdownMenuItem(
            text = { Text("Voir le conflit") },
            onClick = {
                setMenuExpanded(menu, false)
                conflict()
            },
        )
    }
    // Like Modifier, deletion is disabled for read-only items.
    DropdownMenuItem(
        text = { Text("Supprimer") },
        onClick = {
            setMenuExpanded(menu, false)
            delete()
        },
        enabled = !readOnly,
    )
}

// Declared before DateFormat and TimeFormat, which read it when the file is initialised.
private val French: Locale = Locale.FRENCH

/**
 * Brand blue, used for the login title, the last login line and the Pro tint.
 */
private val Accent = Color(0xFF3F6FD8)

/**
 * Grey used for the account-creation explanation on the login screen.
 */
private val Muted = Color(0xFF80868B)

// Tint of the "Perso" and "Pro" labels and calendar tiles.
internal fun spaceTint(personal: Boolean): Color = if (personal) Color(0xFF2E9D5B) else Accent

// Symbols offered by the editor's type menu, with their names.
private val types = listOf(
    "📞" to "Appel",
    "👥" to "Réunion",
    "✉️" to "Courriel",
    "🛒" to "Courses",
    "💊" to "Santé",
    "🎂" to "Anniversaire",
    "✈️" to "Voyage",
    "🏃" to "Sport",
)

// A stored ISO instant in the device zone; null when blank, JSON null ("null") or unreadable.
private fun moment(value: String): ZonedDateTime? =
    runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()) }.getOrNull()

/**
 * The editor's cancel button only calls dismiss, so none of the typed fields are saved.
 */
@Composable
private fun dismissButtonContent(dismiss: () -> Unit) {
    TextButton(onClick = dismiss) { Text("Annuler") }
}

// Formats a date as "dd.MM.uu", e.g. "21.07.26".
private val DateFormat = DateTimeFormatter.ofPattern("dd.MM.uu", French)

// Formats a time as "HH'h'mm", e.g. "20h15".
private val TimeFormat = DateTimeFormatter.ofPattern("HH'h'mm", French)

// Reads a date as DateFormat writes it ("05.08.26") or typed short: "050826", or "0508" for
// 5 August of the current year.
internal fun parseDate(value: String): LocalDate? =
    Regex("""(\d\d)\.?(\d\d)(?:\.?(\d\d))?""").matchEntire(value.trim())?.destructured?.let { (day, month, year) ->
        runCatching { LocalDate.of(if (year.isEmpty()) LocalDate.now().year else 2000 + year.toInt(), month.toInt(), day.toInt()) }.getOrNull()
    }

// Reads a time as TimeFormat writes it ("11h00"), as "11:00", or typed short: "1100".
internal fun parseTime(value: String): LocalTime? =
    Regex("""(\d\d)[h:]?(\d\d)""").matchEntire(value.trim())?.destructured?.let { (hour, minute) ->
        runCatching { LocalTime.of(hour.toInt(), minute.toInt()) }.getOrNull()
    }

// An ISO instant as "21.07.26 à 20h15" in the device zone; blank when unreadable.
internal fun dateLabel(iso: String): String =
    moment(iso)?.let { "${it.format(DateFormat)} à ${it.format(TimeFormat)}" } ?: ""

/** Edit dialog for an item. */
@Composable
private fun Editor(item: Item, dismiss: () -> Unit, externalError: String?, save: (Item) -> Unit) {
  // Every field is remembered once from the item when the dialog opens. remember has no key here,
  // so a different item passed in while the dialog stays open does not reset the fields.
  val title = remember { mutableStateOf(item.payload.optString("title")) }
  val notes = remember { mutableStateOf(item.payload.optString("notes")) }
  val location = remember { mutableStateOf(item.payload.optString("location")) }
  // A payload without "space" starts on Pro.
  val space = remember { mutableStateOf(item.payload.optString("space", "pro")) }
  val icon = remember { mutableStateOf(item.payload.optString("icon")) }
  val typeMenu = remember { mutableStateOf(false) }
  // Events start from startAt and tasks from reminderAt. When neither can be read, the start is
  // one hour from now, e.g. 14h30 when the dialog opens at 13h30. startZdt is recomputed on each
  // recomposition but only seeds the remembered fields below.
  val startZdt = moment(item.payload.optString(if (item.kind == "event") "startAt" else "reminderAt")) ?: ZonedDateTime.now().plusHours(1)
  // End instant: the stored endAt if present, else one hour after the start.
  val endZdt = moment(item.payload.optString("endAt")) ?: startZdt.plusHours(1)
  // Events always count as dated. A task is dated only when it already has a readable reminderAt,
  // so a task created on the Rappels tab starts undated.
  val dated = remember {
    mutableStateOf(item.kind == "event" || moment(item.payload.optString("reminderAt")) != null)
  }
  // These fields hold formatted text, not dates; saveItem parses them back with parseDate and
  // parseTime.
  val date = remember { mutableStateOf(startZdt.format(DateFormat)) }
  val time = remember { mutableStateOf(startZdt.format(TimeFormat)) }
  val endDate = remember { mutableStateOf(endZdt.format(DateFormat)) }
  val endTime = remember { mutableStateOf(endZdt.format(TimeFormat)) }
  val dueDate = remember {
    // A missing due date or the literal "null" gives an empty field. An unreadable date also
    // becomes empty, and saveItem then stores JSON null for it at the next save.
    mutableStateOf((item.payload.optString("dueDate").takeIf { it != "null" })?.let {
      try {
        LocalDate.parse(it).format(DateFormat)
      } catch (e: Exception) {
        ""
      }
    } ?: "")
  }
  // Priority index: 0 Basse, 1 Normale, 2 Haute, matching the chips in editorItems. The default is
  // 1.
  val priority = remember { mutableIntStateOf(item.payload.optInt("priority", 1)) }
  // Recurrence keys are the first values of recurrenceChoices below; the default is "none".
  val recurrence = remember { mutableStateOf(item.payload.optString("recurrence", "none")) }
  val recurrenceMenu = remember { mutableStateOf(false) }
  // Whether the event is all-day, seeded from the stored payload.
  val allDay = remember { mutableStateOf(item.payload.optBoolean("allDay")) }
  // Event alarm: on when the payload already holds alarm minutes.
  val eventAlarm = remember { mutableStateOf(EventAlarms.minutes(item.payload) != null) }
  // With an alarm, the preset's value as text selects the matching chip and a null preset selects
  // "custom". Without an alarm, the choice starts at "15", so ticking the box selects the
  // 15-minute chip.
  val alarmChoice = remember { mutableStateOf(if (!eventAlarm.value) "15" else (EventAlarms.preset(item.payload)?.toString() ?: "custom")) }
  // The custom alarm fields start from the stored reminderAt, otherwise 15 minutes before the
  // start, e.g. 14h15 for a 14h30 start.
  val alarmWhen = moment(item.payload.optString("reminderAt")) ?: startZdt.minusMinutes(15)
  val alarmDate = remember { mutableStateOf(alarmWhen.format(DateFormat)) }
  val alarmTime = remember { mutableStateOf(alarmWhen.format(TimeFormat)) }
  // Recurrence options with their French labels.
  val recurrenceChoices = listOf(
    "none" to "Aucune",
    "daily" to "Chaque jour",
    "weekdays" to "Du lundi au vendredi",
    "weekly" to "Chaque semaine",
    "biweekly" to "Toutes les deux semaines",
    "monthly" to "Chaque mois",
    "quarterly" to "Chaque trimestre",
    "yearly" to "Chaque année",
  )
  // Categories edited as one comma-separated text.
  val categories = remember { mutableStateOf(item.payload.optJSONArray("categories")?.let { a -> (0 until a.length()).joinToString(", ") { a.getString(it) } } ?: "") }
  // This dialog's own check message, set by saveItem. externalError comes from the repository
  // state instead.
  val error = remember { mutableStateOf<String?>(null) }
  // A tap outside closes the dialog just as Annuler does, discarding the edits.
  AlertDialog(
    onDismissRequest = dismiss,
    confirmButton = { SaveButton(item, save, title, notes, space, icon, location, categories, error, priority, recurrence, dueDate, allDay, dated, date, time, endDate, endTime, eventAlarm, alarmChoice, alarmDate, alarmTime) },
    dismissButton = { dismissButtonContent(dismiss) },
    title = { editorTitleText(item) },
    text = { editorList(item, externalError, typeMenu, icon, title, space, location, dated, date, time, endDate, endTime, allDay, eventAlarm, alarmChoice, alarmDate, alarmTime, dueDate, priority, recurrenceMenu, recurrenceChoices, recurrence, categories, notes, error) },
  )
}

// Editor heading: a blank title means a new task or event, otherwise the item is being edited.
@Composable
fun editorTitleText(item: Item) {
    Text(
        text = if (item.payload.optString("title").isBlank()) {
            // Any kind other than "task" gets an event heading.
            if (item.kind == "task") "Nouveau rappel" else "Nouvel événement"
        } else {
            "Modifier"
        },
    )
}

/**
 * Stateless editor body: every field's state belongs to the caller and is passed in as
 * MutableState; only the list's scroll position is remembered here.
 */
@Composable
fun editorList(
    item: Item,
    externalError: String?,
    typeMenu: MutableState<Boolean>,
    icon: MutableState<String>,
    title: MutableState<String>,
    space: MutableState<String>,
    location: MutableState<String>,
    dated: MutableState<Boolean>,
    date: MutableState<String>,
    time: MutableState<String>,
    endDate: MutableState<String>,
    endTime: MutableState<String>,
    allDay: MutableState<Boolean>,
    eventAlarm: MutableState<Boolean>,
    alarmChoice: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    dueDate: MutableState<String>,
    priority: MutableIntState,
    recurrenceMenu: MutableState<Boolean>,
    recurrenceChoices: List<Pair<String, String>>,
    recurrence: MutableState<String>,
    categories: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<String?>,
) {
    // A check's message stands below the fields: the list scrolls down to it when it appears.
    val list = rememberLazyListState()
    // Keyed on both messages, so the scroll runs again whenever either of them changes. When both
    // are null nothing scrolls.
    LaunchedEffect(error.value, externalError) { if (error.value != null || externalError != null) list.animateScrollToItem(list.layoutInfo.totalItemsCount - 1) }
    LazyColumn(
        state = list,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Most arguments share the type MutableState<String>, so swapping two compiles silently;
        // keep this order matched to editorItems' parameters. As an extension of this column's
        // scope, it adds its items here.
        editorItems(item, externalError, typeMenu, icon, title, space, location, dated, date, time, endDate, endTime, allDay, eventAlarm, alarmChoice, alarmDate, alarmTime, dueDate, priority, recurrenceMenu, recurrenceChoices, recurrence, categories, notes, error)
    }
}

@Composable
private fun SourceChips(item: Item, space: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Les boutons de source sont grisés pour les éléments importés.
        val imported = item.payload.optString("sourceName").isNotBlank()
        // An item with a sourceName keeps its space: both chips are disabled, though the current
        // one still shows as selected.
        FilterChip(selected = space.value == "pro", onClick = { space.value = "pro" }, enabled = !imported, label = { Text("Pro") })
        FilterChip(selected = space.value == "personal", onClick = { space.value = "personal" }, enabled = !imported, label = { Text("Perso") })
    }
}

/**
 * Sets the icon and closes the type menu in one step, in the same order as the type menu's own
 * handler.
 */
private fun chooseIcon(symbol: String, icon: MutableState<String>, typeMenu: MutableState<Boolean>) {
    icon.value = symbol
    typeMenu.value = false
}

/**
 * The priority index, as in the editor chips: 0 to 2.
 */
private fun choosePriority(index: Int, priority: MutableIntState) { priority.intValue = index }

/**
 * Stores the recurrence key and closes the recurrence menu.
 */
private fun chooseRecurrence(value: String, recurrence: MutableState<String>, recurrenceMenu: MutableState<Boolean>) {
    recurrence.value = value
    recurrenceMenu.value = false
}

/**
 * Stores JSON null rather than removing the key, so the payload still carries recurrenceDate.
 */
private fun resetRecurrenceDate(payload: JSONObject) { payload.put("recurrenceDate", JSONObject.NULL) }

/**
 * Only a button. Every check and the building of the payload happen in saveItem when it is tapped.
 */
@Composable
private fun SaveButton(item: Item, save: (Item) -> Unit, title: MutableState<String>, notes: MutableState<String>, space: MutableState<String>, icon: MutableState<String>, location: MutableState<String>, categories: MutableState<String>, error: MutableState<String?>, priority: MutableIntState, recurrence: MutableState<String>, dueDate: MutableState<String>, allDay: MutableState<Boolean>, dated: MutableState<Boolean>, date: MutableState<String>, time: MutableState<String>, endDate: MutableState<String>, endTime: MutableState<String>, eventAlarm: MutableState<Boolean>, eventAlarmChoice: MutableState<String>, eventAlarmDate: MutableState<String>, eventAlarmTime: MutableState<String>) {
    // The field states are passed in the same order as saveItem's parameters. Most share one type,
    // so the order is the only thing that matches them.
    TextButton(onClick = { saveItem(item, save, title, notes, space, icon, location, categories, error, priority, recurrence, dueDate, allDay, dated, date, time, endDate, endTime, eventAlarm, eventAlarmChoice, eventAlarmDate, eventAlarmTime) }, ) { Text("Enregistrer") }
}

/**
 * Checks the editor's text fields, builds a new payload and passes a copy of the item to save. On
 * any failed check it sets error and returns without calling save. The steps run in this order:
 * common fields, length limits, task or event fields, then dates and the event alarm.
 */
internal fun saveItem(item: Item, save: (Item) -> Unit, title: MutableState<String>, notes: MutableState<String>, space: MutableState<String>, icon: MutableState<String>, location: MutableState<String>, categories: MutableState<String>, error: MutableState<String?>, priority: MutableIntState, recurrence: MutableState<String>, dueDate: MutableState<String>, allDay: MutableState<Boolean>, dated: MutableState<Boolean>, date: MutableState<String>, time: MutableState<String>, endDate: MutableState<String>, endTime: MutableState<String>, eventAlarm: MutableState<Boolean>, eventAlarmChoice: MutableState<String>, eventAlarmDate: MutableState<String>, eventAlarmTime: MutableState<String>) {
    // The payload is a clone, so item.payload keeps the stored values for the recurrence
    // comparison below, and every early return discards the edits. A new attempt clears the last
    // check's message.
    error.value = null
    // categories becomes a JSON array: "Pro, maison,, Pro" gives ["Pro","maison"], with blanks
    // dropped and duplicates removed in first-seen order. Matching is case-sensitive, so "pro" and
    // "Pro" both stay.
    val payload = item.clonePayload()
        .put("title", title.value.trim())
        .put("notes", notes.value)
        .put("space", space.value)
        .put("icon", icon.value)
        .put("location", location.value)
        .put("categories", JSONArray(categories.value.split(',').map { value -> value.trim() }.filter { value -> value.isNotBlank() }.distinct()))
    // The payload is already built here, but returning discards it. The stored title is trimmed,
    // and this blank test gives the same answer on the untrimmed text.
    if (title.value.isBlank()) { error.value = "Ajoute un titre."; return }
    // The limits are checked on the raw text: more than 500 title characters, 50 000 note
    // characters, 30 non-blank categories, or 80 characters in one trimmed category refuses the
    // save. For example, 31 entries fail even if some repeat and would be merged in the array.
    if (title.value.length > 500 || notes.value.length > 50_000 || categories.value.split(',').count { value -> value.isNotBlank() } > 30 || categories.value.split(',').any { category -> category.trim().length > 80 }) { error.value = "Le titre, les notes ou les catégories dépassent la longueur autorisée."; return }
    if (item.kind == "task") {
        // recurrenceDate is reset to JSON null when the recurrence is "none" or differs from the
        // stored one, where a missing stored value counts as "none". Changing daily to weekly
        // resets it; keeping weekly as weekly leaves it as it is.
        payload.put("priority", priority.intValue).put("recurrence", recurrence.value).apply { if (recurrence.value == "none" || recurrence.value != item.payload.optString("recurrence", "none")) resetRecurrenceDate(this) }
        // A blank due date is allowed. A non-blank one must be in one of parseDate's forms, or the
        // save stops with a message.
        val due = if (dueDate.value.isBlank()) null else parseDate(dueDate.value)
        if (dueDate.value.isNotBlank() && due == null) { error.value = "Vérifie la date d’échéance."; return }
        // LocalDate.toString writes the ISO form yyyy-MM-dd, which Editor reads back with
        // LocalDate.parse.
        payload.put("dueDate", due?.toString() ?: JSONObject.NULL)
    }
    else payload.put("allDay", allDay.value)
    // An undated task gets a null reminderAt in the else branch below. Events are always dated in
    // the editor.
    if (dated.value) {
        val parsedDate = parseDate(date.value)
        val parsedTime = parseTime(time.value)
        // The example in the message shows the short typed forms that parseDate and parseTime
        // accept.
        if (parsedDate == null || parsedTime == null) { error.value = "Vérifie la date et l’heure. Exemple : 0508 et 1100."; return }
        // The typed wall-clock time is read in the device's time zone and stored as a UTC instant;
        // for example, 11h00 in a UTC+2 zone is stored as 09:00Z.
        val startAt = parsedDate.atTime(parsedTime).atZone(ZoneId.systemDefault())
        payload.put(if (item.kind == "event") "startAt" else "reminderAt", startAt.toInstant().toString())
        if (item.kind == "event") {
            val parsedEndDate = parseDate(endDate.value)
            val parsedEndTime = parseTime(endTime.value)
            // An end equal to the start is refused as well, because isAfter is strict.
            if (parsedEndDate == null || parsedEndTime == null || !parsedEndDate.atTime(parsedEndTime).atZone(ZoneId.systemDefault()).isAfter(startAt)) { error.value = "La fin doit être après le début."; return }
            payload.put("endAt", parsedEndDate.atTime(parsedEndTime).atZone(ZoneId.systemDefault()).toInstant().toString())
            // L'alarme de l'événement est enregistrée dans le payload.
            try {
                // For an event, reminderAt holds its alarm: JSON null when the alarm is off, the
                // value of EventAlarms.before for a preset choice, or EventAlarms.at for the
                // custom date and time. A custom date or time that cannot be read stops the save
                // with its own message.
                payload.put("reminderAt", when {
                    !eventAlarm.value -> JSONObject.NULL
                    eventAlarmChoice.value != "custom" -> EventAlarms.before(startAt.toInstant(), eventAlarmChoice.value)
                    else -> parseDate(eventAlarmDate.value)?.let { alarmDate ->
                        parseTime(eventAlarmTime.value)?.let { alarmTime -> EventAlarms.at(startAt.toInstant(), alarmDate.atTime(alarmTime)) }
                    } ?: run { error.value = "Vérifie la date et l’heure du rappel."; return }
                })
            } catch (exception: IllegalArgumentException) { error.value = exception.message; return }
        }
    } else payload.put("reminderAt", JSONObject.NULL)
    // Only the payload changes. The id, kind, revision, sequence and flags are copied from the
    // item as they were.
    save(item.copy(payload = payload))
}

// The app's root: the repository's state, the theme chosen on this device (kept under "dark")
// and a scope for the work the screens start.
@Composable
fun LorraTro(repository: Repository, invitation: String) {
    // remember(context) reopens the "lorratro" preferences only when the context changes.
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("lorratro", Context.MODE_PRIVATE) }
    // Collecting the repository state here recomposes the app on every state change; the children
    // read it through currentState.
    val state = repository.state.collectAsState()
    // Read from preferences once; after that, toggleTheme keeps the state and the stored value in
    // step.
    val dark = remember { mutableStateOf(prefs.getBoolean("dark", false)) }
    val scope = rememberCoroutineScope()
    // Uses the default Material dark or light scheme, with no custom colours.
    MaterialTheme(colorScheme = if (isDark(dark)) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) { LorraTroContent(repository, invitation, prefs, scope, state, dark) }
    }
}

/**
 * These helpers run inside their callers' composition, so reading value still subscribes that
 * caller to the state.
 */
private fun currentState(state: State<ScreenState>): ScreenState {
    return state.value
}

private fun isDark(dark: MutableState<Boolean>): Boolean {
    return dark.value
}

private fun setDark(dark: MutableState<Boolean>, value: Boolean) {
    dark.value = value
}

// The filter's words for an item: its categories, none when the payload has no list.
private fun categories(item: Item) = item.payload.optJSONArray("categories")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()

// The items the Rappels and Calendrier tabs show, under the search, space and category filters.
internal fun rows(items: List<Item>, search: String, space: String, category: String) =
    items.filter { item -> !item.deleted && (category.isBlank() || categories(item).any { it.equals(category, true) }) && (space == "all" || item.payload.optString("space") == space) && (search.isBlank() || "${item.payload.optString("title")} ${categories(item).joinToString(" ")} ${item.payload.optString("space")}".contains(search, true) || "${item.payload.optString("notes")} ${item.payload.optString("location")}".contains(search, true)) }

// Main screen content: login without a session, the workspace when access is active,
// the device access screen otherwise, plus the error dialog while an error is set.
@Composable
private fun LorraTroContent(repo: Repository, initialInvitation: String, prefs: android.content.SharedPreferences, scope: CoroutineScope, state: State<ScreenState>, dark: MutableState<Boolean>) {
    // Without a session the login screen shows whatever the access status is; accessStatus is
    // checked only once a session exists.
    if (currentState(state).session == null) {
        Login(repo, currentState(state), initialInvitation)
    } else if (currentState(state).accessStatus == "active") {
        // The filter offers the shared catalog, else the categories the items use.
        val catalog = SharedPreferences.value(currentState(state).items, "categories")?.optJSONArray("names")
        // Falls back to the distinct categories of non-deleted items, sorted. An empty result
        // hides the category menu in workspaceContent.
        val categoryNames = catalog?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: currentState(state).items.filter { !it.deleted }.flatMap { categories(it) }.distinct().sorted()
        // toggleTheme flips the state, writes it under "dark", then sends the new value through
        // saveAppearance.
        Workspace(LocalContext.current, repo, Reminders.get(LocalContext.current), categoryNames, toggleTheme = {
            val next = !isDark(dark)
            setDark(dark, next)
            prefs.edit().putBoolean("dark", isDark(dark)).apply()
            // The value is taken before launching so the sync uses the choice made here
            val selectedDark = isDark(dark)
            scope.launch {
                // Launched in LorraTro's scope, so the saved appearance is still sent if Workspace
                // leaves the composition before it finishes.
                saveAppearance(repo, selectedDark)
            }
        }, isDark(dark), currentState(state), scope
        )
    } else {
        // Any session whose accessStatus is not "active" gets this screen.
        DeviceAccessScreen(repo)
    }
    // Composed after the current screen and drawn over it, so errors show on the login screen too.
    // Both dismissing and OK clear the error through the repository.
    currentState(state).error?.let {
        AlertDialog(
            onDismissRequest = { repo.clearError() },
            confirmButton = {
                TextButton(onClick = { repo.clearError() }) { Text("OK") }
            },
            title = { Text("Erreur") },
            text = { Text(it) }
        )
    }
}

/**
 * Sign-in and account-creation form in one scrolling list. The create flag picks the title, the
 * extra invitation field, the help texts and the button label.
 */
@Composable
private fun Login(repo: Repository, state: ScreenState, initialInvitation: String) {
    val scope = rememberCoroutineScope()
    // This state lives in plain remember, not rememberSaveable, so it is lost when the activity is
    // recreated. The states themselves go to submitLogin.
    val createState = remember { mutableStateOf(false) }
    // Delegated vars write back into the same MutableState objects that submitLogin receives, so
    // it sees the typed text without any copying.
    var create by createState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // Seeded from the activity's invitation extra. The typed code stays in the state while the
    // form is switched back to sign-in.
    val invitationState = remember { mutableStateOf(initialInvitation) }
    var invitation by invitationState

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Uses the brand Accent colour.
        item { Text(text = "LorraTro", fontSize = 36.sp, fontWeight = FontWeight.Bold, color = Accent) }
        item {
            // Switches between signing in and creating an account
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each toggle is disabled while its mode is already active and while state.syncing
                // is true, so the mode can't change during a request.
                TextButton(onClick = { create = false }, enabled = create && !state.syncing) {
                    Text("Se connecter")
                }
                // The two toggles only change create; the email and password fields keep their
                // text across the switch.
                TextButton(onClick = { create = true }, enabled = !create && !state.syncing) {
                    Text("Créer un compte")
                }
            }
        }
        item {
            Text(
                text = if (create) "Créer mon compte" else "Retrouver mon LorraTro",
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium
            )
        }
        item {
            // The email keyboard type only changes the keyboard shown; the field accepts any text.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Courriel") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
        }
        item {
            // Password characters are masked by PasswordVisualTransformation, and the 10-character
            // hint appears only in create mode.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mot de passe") },
                supportingText = {
                    if (create) {
                        Text("10 caractères minimum")
                    }
                },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
        }
        // The invitation field exists only in create mode; its text is kept while it is hidden.
        if (create) {
            item {
                OutlinedTextField(
                    value = invitation,
                    onValueChange = { invitation = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Code d’accompagnement") },
                    supportingText = { Text(text = "Transmis par votre personne accompagnante") },
                    singleLine = true
                )
            }
        }
        item {
            // The button is disabled whenever state.syncing is true, matching the toggles.
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = { scope.launch {
                // The invitation goes only with a new account; a failure is reported by the
                // repository in the error dialog.
                submitLogin(repo, emailState, passwordState, createState, invitationState)
                } },
                enabled = !state.syncing
            ) {
                Text(text = if (create) "Créer et se connecter" else "Se connecter")
            }
        }
        // The explanation text appears only in create mode, after the button.
        if (create) {
            item {
                Text(
                    text = "Ce lien LorraTro vous est envoyé par courriel. Vous devez recevoir ce lien de votre personne accompagnante. Les coordonnées de l’accompagnement ne sont pas demandées pour cette création de compte.\n\nVotre personne accompagnante peut voir seulement les réunions planifiées pour vous. Vos documents, notes d’usage et consommations restent privés.\n\nLes paramètres de notification et la version de travail de la session sont préparés lors de la création du compte.",
                    color = Muted
                )
            }
        }
        item {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = "Créer un compte",
                color = Accent,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * These get and set helpers only read or write a state's value; every state belongs to Workspace.
 */
private fun getTab(tab: MutableIntState): Int {
    return tab.intValue
}

private fun setTab(tab: MutableIntState, value: Int) {
    tab.intValue = value
}

private fun getSearch(search: MutableState<String>): String {
    return search.value
}

private fun setSearch(search: MutableState<String>, value: String) {
    search.value = value
}

private fun getSpace(space: MutableState<String>): String {
    return space.value
}

private fun setSpace(space: MutableState<String>, value: String) {
    space.value = value
}

private fun getCategory(category: MutableState<String>): String {
    return category.value
}

private fun setCategory(category: MutableState<String>, value: String) {
    category.value = value
}

private fun getCategoryMenu(categoryMenu: MutableState<Boolean>): Boolean {
    return categoryMenu.value
}

private fun setCategoryMenu(categoryMenu: MutableState<Boolean>, value: Boolean) {
    categoryMenu.value = value
}

private fun getEditor(editor: MutableState<Item?>): Item? {
    return editor.value
}

private fun setEditor(editor: MutableState<Item?>, value: Item?) {
    editor.value = value
}

private fun getCalendarMove(calendarMove: MutableState<Item?>): Item? {
    return calendarMove.value
}

private fun setCalendarMove(calendarMove: MutableState<Item?>, value: Item?) {
    calendarMove.value = value
}

private fun getDelete(delete: MutableState<Item?>): Item? {
    return delete.value
}

private fun setDelete(delete: MutableState<Item?>, value: Item?) {
    delete.value = value
}

private fun getConflict(conflict: MutableState<Item?>): Item? {
    return conflict.value
}

private fun setConflict(conflict: MutableState<Item?>, value: Item?) {
    conflict.value = value
}

private fun getSelectedDate(selectedDate: MutableState<LocalDate>): LocalDate {
    return selectedDate.value
}

private fun setSelectedDate(selectedDate: MutableState<LocalDate>, value: LocalDate) {
    selectedDate.value = value
}

private fun getConfirmLogout(confirmLogout: MutableState<Boolean>): Boolean {
    return confirmLogout.value
}

private fun setConfirmLogout(confirmLogout: MutableState<Boolean>, value: Boolean) {
    confirmLogout.value = value
}

private fun getDevices(devices: MutableState<Boolean>): Boolean {
    return devices.value
}

private fun setDevices(devices: MutableState<Boolean>, value: Boolean) {
    devices.value = value
}

/**
 * ringing is collected in Workspace from Reminders.active.
 */
private fun getRinging(ringing: State<List<Reminder>>): List<Reminder> {
    return ringing.value
}

/**
 * Epoch milliseconds, or null while no vacation pauses Pro reminders.
 */
private fun getVacationUntil(vacationUntil: State<Long?>): Long? {
    return vacationUntil.value
}

/**
 * Opens the editor on a new, unsaved item with a random UUID and a blank title; nothing reaches
 * the repository until saveItem succeeds. minute counts minutes after midnight: 9 * 60 gives 09:00
 * and 870 gives 14:30.
 */
private fun createItem(selectedDate: MutableState<LocalDate>, space: MutableState<String>, tab: MutableIntState, editor: MutableState<Item?>, kind: String, date: LocalDate = getSelectedDate(selectedDate), minute: Int = 9 * 60) {
    val start = date.atTime(minute/60, minute%60).atZone(ZoneId.systemDefault())
    // A space filter of "all" or "pro" gives a Pro item; only "personal" carries over.
    val data = JSONObject().put("title", "").put("space", if (getSpace(space) == "personal") "personal" else "pro")
    // An event gets a one-hour slot. A task gets reminderAt only when created while tab 1 is
    // showing, so a task made on Rappels starts undated in Editor.
    if (kind == "event") data.put("startAt", start.toInstant().toString()).put("endAt", start.plusHours(1).toInstant().toString())
    else if (getTab(tab) == 1) data.put("reminderAt", start.toInstant().toString())
    // The remaining Item fields keep their defaults: not deleted, not pending, no conflict, no
    // revision, sequence 0.
    setEditor(editor, Item(UUID.randomUUID().toString(), kind, data))
}

@Composable
private fun WorkspaceNavigationBar(tab: MutableIntState, search: MutableState<String>) {
    NavigationBar {
        // Calendrier is listed first but keeps tab index 1. Each tap also clears the search. The
        // click lambdas are remembered per index and still act correctly because they read and
        // write tab and search through the states at tap time.
        listOf(Triple(1, "Calendrier", "▦"), Triple(0, "Rappels", "✓"), Triple(2, "Paramètres", "⚙")).forEach { item ->
            NavigationBarItem(selected = getTab(tab) == item.first, onClick = remember(item.first) { { setTab(tab, item.first); setSearch(search, "") } }, icon = { Text(item.third, fontSize = 23.sp) }, label = { Text(item.second) })
        }
    }
}

@Composable
private fun WorkspaceFab(tab: MutableIntState, selectedDate: MutableState<LocalDate>, space: MutableState<String>, editor: MutableState<Item?>) {
    // The button shows only on tabs 0 and 1. The remembered lambda reads the tab at tap time, so
    // tab 0 creates a task and tab 1 an event, both at selectedDate and 09:00.
    if (getTab(tab) < 2) FloatingActionButton(onClick = remember { { createItem(selectedDate, space, tab, editor, if (getTab(tab) == 0) "task" else "event") } }) { Text("+", color = MaterialTheme.colorScheme.onPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
}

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
    // The reminders ringing now, as Reminders publishes them.
    val ringing = alarms.active.collectAsState()
    // 0 is Rappels, 1 is Calendrier and 2 is Paramètres; the workspace opens on Rappels.
    val tab = remember { mutableIntStateOf(0) }
    // Recomputed when the items change: the end of the vacation that pauses Pro reminders now,
    // null when none does.
    val vacationUntil = produceState<Long?>(null, state.items) {
        // Keyed on state.items only, so the current time is read again only when the items change.
        value = VacationSchedule.from(state.items).pausedUntil(System.currentTimeMillis())
    }
    val search = remember { mutableStateOf("") }
    // The value "all" means no space filter.
    val space = remember { mutableStateOf("all") }
    val categoryMenu = remember { mutableStateOf(false) }
    val category = remember { mutableStateOf("") }
    // Recomputed on every recomposition. Deleted items are always dropped; completed tasks stay
    // (orderedTasks puts them last). A blank category or search, or space "all", turns that filter
    // off. Matching ignores case. Search looks at title, categories and space joined by spaces,
    // and separately at the notes and the place.
    val rows = rows(state.items, search.value, space.value, category.value)
    // Tasks whose shared alarm was stopped before they were done.
    val waitingTasks = state.items.filter { taskWaiting(it, state.items) }.map { it.id }.toSet()
    // The calendar's selected day; new items default to it.
    val selectedDate = remember { mutableStateOf(LocalDate.now()) }
    // The states below each open their dialog while non-null, and setting them back to null closes
    // it.
    val editor = remember { mutableStateOf<Item?>(null) }
    val delete = remember { mutableStateOf<Item?>(null) }
    val conflict = remember { mutableStateOf<Item?>(null) }
    val calendarMove = remember { mutableStateOf<Item?>(null) }
    // The "Appareils" dialog and the logout step.
    val devices = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }

    // Opens the editor on a new item at the given day and minute of the day.
    fun create(kind: String, date: LocalDate, minute: Int) {
        // The selected day follows the new item, then createItem reads the tab. On tab 1 a task
        // gets its reminderAt at that minute.
        selectedDate.value = date
        createItem(selectedDate, space, tab, editor, kind, date, minute)
    }

    Scaffold(
        floatingActionButton = { WorkspaceFab(tab, selectedDate, space, editor) },
        bottomBar = { WorkspaceNavigationBar(tab, search) }
    ) { padding ->
        val header: @Composable () -> Unit = {
            workspaceContent(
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
        // The calendar fills the whole area below the Scaffold's padding. CalendarLayout.visible
        // receives both the filtered rows and every item.
        if (getTab(tab) == 1) {
            Box(Modifier.padding(padding).fillMaxSize()) {
                // The header is handed to the pane instead of stacked above it. A moved recurring
                // event waits in calendarMove for its confirmation; other items are saved at once.
                CalendarPane(
                    CalendarLayout.visible(rows, state.items),
                    selectedDate.value,
                    { selectedDate.value = it },
                    { editor.value = it },
                    { delete.value = it },
                    { conflict.value = it },
                    { item -> scope.launch { toggleCompleted(repo, item) } },
                    { kind, date, minute -> create(kind, date, minute) },
                    waitingTasks,
                    header,
                    { item -> moveItem(scope, repo, calendarMove, item) }
                )
            }
        } else Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
            // The same header appears above the Rappels list and the settings list.
            header()
            // The bottom padding leaves 96 dp below the last card, so it can scroll clear of the
            // floating button.
            if (getTab(tab) == 0) LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 96.dp)) {
                // orderedTasks receives the filtered rows and decides which become task cards and
                // in what order.
                val tasks = orderedTasks(rows)
                // With no filter active, the empty list invites the user to add something.
                // Otherwise Effacer resets space, search and category together.
                if (tasks.isEmpty()) item { if (search.value.isBlank() && space.value == "all" && category.value.isBlank()) Empty("L’esprit libre", "Ajoute un rappel avec le bouton +.") else { Empty("Aucun résultat", "Une recherche ou un filtre est actif."); TextButton({ space.value = "all"; search.value = ""; category.value = "" }) { Text("Effacer") } } }
                // Cards are keyed by item id, so each card's menu state follows its item when the
                // order changes. Completion is launched in the workspace scope.
                items(tasks, key = { it.id }) { item ->
                    TaskCard(item, openEditor(item, editor), confirmDelete(item, delete), showConflict(item, conflict), { scope.launch { toggleCompleted(repo, item) } }, waiting = item.id in waitingTasks)
                }
            } else LazyColumn(verticalArrangement = Arrangement.spacedBy(18.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Passes this LazyListScope in so workspaceLazyList can add its items here.
                workspaceLazyList(state, devices, repo, conflict, scope, confirmLogout, this)
            }
        }
    }
    // The editor is composed after the Scaffold and drawn over it. The repository's error goes in
    // as externalError so it also shows inside the dialog.
    getEditor(editor)?.let { item ->
        Editor(item, { setEditor(editor, null) }, state.error) { scope.launch { saveEditedItem(repo, it, editor) } }
    }
    // The delete confirmation shows the title, or "Sans titre". markDeleted receives both the item
    // and the delete state, while dismissing only clears the state.
    getDelete(delete)?.let { item ->
        AlertDialog(
            onDismissRequest = { setDelete(delete, null) },
            confirmButton = { TextButton({ scope.launch { markDeleted(repo, item, delete) } }) { Text("Supprimer") } },
            dismissButton = { TextButton({ setDelete(delete, null) }) { Text("Annuler") } },
            title = { Text("Supprimer ?") },
            text = { Text(item.payload.optString("title").ifBlank { "Sans titre" }) }
        )
    }
    // Both choices launch in the workspace scope and receive the conflict state together with the
    // item.
    getConflict(conflict)?.let { item ->
        // The VPS's copy as this device last received it; none when the VPS has no record yet.
        val remote = remember(item) { repo.remote(item) }
        AlertDialog(
            onDismissRequest = { setConflict(conflict, null) },
            confirmButton = { TextButton({ scope.launch { resolveLocal(repo, item, conflict) } }) { Text("Garder cet appareil") } },
            dismissButton = { TextButton({ scope.launch { resolveRemote(repo, item, conflict) } }) { Text("Garder le VPS") } },
            title = { Text("Deux versions") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Sur cet appareil", fontWeight = FontWeight.SemiBold)
                    Text(versionText(item.payload, item.deleted))
                    Text("Sur le VPS", fontWeight = FontWeight.SemiBold)
                    // The VPS record is a JSON object with "payload" and "deleted", shown with the
                    // same formatter as the local copy.
                    Text(remote?.let { versionText(it.getJSONObject("payload"), it.optBoolean("deleted")) } ?: "Aucune version reçue du VPS.")
                }
            }
        )
    }
    // Confirming saves the moved item through saveUpdatedItem. Annuler only clears the state, so
    // the series keeps its stored times.
    getCalendarMove(calendarMove)?.let { item ->
        AlertDialog(
            onDismissRequest = { setCalendarMove(calendarMove, null) },
            confirmButton = { TextButton({ scope.launch { saveUpdatedItem(repo, item, calendarMove) } }) { Text("Déplacer") } },
            dismissButton = { TextButton({ setCalendarMove(calendarMove, null) }) { Text("Annuler") } },
            title = { Text("Déplacer la série ?") },
            text = { Text("« ${item.payload.optString("title")} » se répète : toutes ses occurrences suivront ce déplacement.") }
        )
    }
    // ConnectedDevicesDialog's close callback clears the flag.
    if (getDevices(devices)) ConnectedDevicesDialog(repo) { setDevices(devices, false) }
}

// One version of a conflicting item: its title, date, place and notes, or that it was deleted.
private fun versionText(payload: JSONObject, deleted: Boolean) =
    if (deleted) "Supprimé" else listOf(payload.optString("title"), dateLabel(payload.optString("startAt").ifBlank { payload.optString("reminderAt") }), payload.optString("location"), payload.optString("notes")).filter { it.isNotBlank() }.joinToString("\n")

// Body of the Workspace content: header, sync status, reminder banner,
// search field, space filter chips and category menu.
@Composable
private fun workspaceContent(context: Context, repo: Repository, alarms: Reminders, categoryNames: List<String>, toggleTheme: () -> Unit, dark: Boolean, state: ScreenState, scope: CoroutineScope, ringing: State<List<Reminder>>, tab: MutableIntState, vacationUntil: State<Long?>, search: MutableState<String>, space: MutableState<String>, categoryMenu: MutableState<Boolean>, category: MutableState<String>) {
    // Header row: logo, app name filling the free width, and the theme toggle.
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
        // Shows the sun in dark mode and the moon in light mode, i.e. the theme a tap switches to.
        TextButton(onClick = toggleTheme) { Text(if (dark) "☀︎" else "☾", fontSize = 24.sp) }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Order of precedence: a running sync, then waiting changes, then online or offline with
        // the status text. For example, 2 pending changes while not syncing show "◷  2
        // modification(s) en attente", whatever the online flag.
        val syncText = when {
            state.syncing -> "↻  ${state.status}"
            state.pending > 0 -> "◷  ${state.pending} modification(s) en attente"
            else -> (if (state.online) "✓  " else "⚠  ") + state.status
        }
        Text(syncText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // The same syncNow as the settings card, and disabled under the same condition.
        TextButton(onClick = { syncNow(scope, repo) }, enabled = !state.syncing) { Text("Synchroniser") }
    }
    // The banner opens ReminderActivity and states how many reminders are ringing, e.g. "🔔 2
    // rappel(s)".
    if (getRinging(ringing).isNotEmpty()) {
        Button(onClick = { context.startActivity(Intent(context, ReminderActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) {
            Text("🔔 ${getRinging(ringing).size} rappel(s) · arrêter ou reporter")
        }
    }
    // Receives whether the settings tab is the one showing.
    ConnectionHealthControl(repo, getTab(tab) == 2)
    // When alarms are not enabled, the Rappels and Calendrier tabs show a link that switches to
    // the settings tab.
    if (getTab(tab) < 2 && !alarms.enabled) TextButton(onClick = { setTab(tab, 2) }) {
        Text("Secours : fiabiliser les alarmes →")
    }
    if (getTab(tab) < 2 && getVacationUntil(vacationUntil) != null) {
        // Not null here because it was just checked. The epoch milliseconds go through an ISO
        // instant so that dateLabel can format them in the device's time zone.
        val until = getVacationUntil(vacationUntil)
        val label = dateLabel(Instant.ofEpochMilli(until!!).toString())
        Text("Vacances · rappels Pro en pause jusqu’au $label. Rappels Perso actifs.", fontSize = 13.sp)
    }
    // The search field, the space chips and the category menu appear only on tabs 0 and 1.
    if (getTab(tab) < 2) {
    OutlinedTextField(
        value = getSearch(search),
        onValueChange = { setSearch(search, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (getTab(tab) == 0) "Rechercher un rappel" else "Rechercher un événement") },
        trailingIcon = { if (getSearch(search).isNotEmpty()) TextButton(onClick = { setSearch(search, "") }) { Text("×") } },
        singleLine = true
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The first value of each pair is the key compared with getSpace. The second is display
        // text only.
        listOf("all" to "Tous", "pro" to "Pro", "personal" to "Perso").forEach { (value, label) ->
            FilterChip(
                selected = getSpace(space) == value,
                onClick = { selectSpace(value, space, search) },
                label = { spaceChipLabel(label, state, value, tab) }
            )
        }
    }
    // With no category names at all, the category filter is not offered.
    if (categoryNames.isNotEmpty()) {
        Box {
            TextButton(onClick = { setCategoryMenu(categoryMenu, true) }) {
                Text(if (getCategory(category).isBlank()) "Toutes les catégories ▾" else "${getCategory(category)} ▾")
            }
            DropdownMenu(expanded = getCategoryMenu(categoryMenu), onDismissRequest = { setCategoryMenu(categoryMenu, false) }) {
                // The blank first entry stands for all categories; choosing it clears the filter.
                listOf("").plus(categoryNames).forEach { name ->
                    DropdownMenuItem(
                        text = { Text(name.ifBlank { "Toutes les catégories" }) },
                        onClick = { setCategory(category, name); setCategoryMenu(categoryMenu, false) }
                    )
                }
            }
        }
    }
    }
}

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
        // Events get a 12 dp spacer in place of the checkbox. The checkbox is disabled for
        // read-only tasks.
        if (item.kind == "task") Checkbox(done, { complete() }, enabled = !readOnly) else Spacer(Modifier.width(12.dp))
        // A ringing bell takes precedence over the waiting dot, which appears only for an item not
        // yet done.
        if (ringing) RingingBell() else if (waiting && !done) WaitingDot()
        Column(Modifier.weight(1f)) {
            // An item without an icon shows only its title, because trim drops the leading space.
            Text(
                "${item.payload.optString("icon")} ${item.payload.optString("title")}".trim(),
                fontWeight = FontWeight.Medium,
                color = if (done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                textDecoration = if (done) TextDecoration.LineThrough else null
            )
            // Anything other than "personal", including a missing space, shows as Pro.
            val personal = item.payload.optString("space") == "personal"
            Text(if (personal) "Perso" else "Pro", fontSize = 12.sp, color = spaceTint(personal))
            // Imported items show the name of their source, followed by " · lecture seule" when
            // read-only.
            if (item.payload.optString("sourceName").isNotBlank()) Text("${item.payload.optString("sourceName")}${if (readOnly) " · lecture seule" else ""}", fontSize = 12.sp)
            // Tasks show reminderAt and events show startAt; an item with no readable date gets no
            // date line.
            val at = dateLabel(item.payload.optString(if (item.kind == "task") "reminderAt" else "startAt"))
            if (at.isNotBlank()) Text(at, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (ringing) Text("Sonnerie en cours", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // Only pending items get this line, and it responds to taps only when the item is in
            // conflict.
            if (item.pending) Text(if (item.conflict) "⚠ Deux versions · toucher pour résoudre" else "◷ En attente de synchronisation", Modifier.clickable(enabled = item.conflict) { conflict() }, fontSize = 12.sp, color = MaterialTheme.colorScheme.tertiary)
        }
        Box {
            TextButton({ menu.value = true }) { Text("⋮") }
            DropdownMenu(menu.value, { menu.value = false }) {
                // Read-only items have no Modifier or Supprimer entry. Every entry closes the menu
                // before running its action.
                if (!readOnly) DropdownMenuItem(text = { Text("Modifier") }, onClick = { menu.value = false; edit() })
                if (item.kind == "task") DropdownMenuItem(text = { Text(if (done) "Réactiver" else "Marquer terminé") }, onClick = { menu.value = false; complete() })
                if (item.conflict) DropdownMenuItem(text = { Text("Résoudre le conflit") }, onClick = { menu.value = false; conflict() })
                if (!readOnly) DropdownMenuItem(text = { Text("Supprimer") }, onClick = { menu.value = false; delete() })
            }
        }
    }
}

/**
 * Adds the editor's fields as separate lazy items. Which items appear depends on the item's kind
 * and on dated, eventAlarm, alarmChoice and recurrence, so ticking a box adds or removes rows at
 * the next composition. The error text is added near the end, where the scroll in editorList can
 * reach it.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@OptIn(ExperimentalMaterial3Api::class)
private fun LazyListScope.editorItems(
    item: Item,
    externalError: String?,
    typeMenu: MutableState<Boolean>,
    icon: MutableState<String>,
    title: MutableState<String>,
    space: MutableState<String>,
    location: MutableState<String>,
    dated: MutableState<Boolean>,
    date: MutableState<String>,
    time: MutableState<String>,
    endDate: MutableState<String>,
    endTime: MutableState<String>,
    allDay: MutableState<Boolean>,
    eventAlarm: MutableState<Boolean>,
    alarmChoice: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    dueDate: MutableState<String>,
    priority: MutableIntState,
    recurrenceMenu: MutableState<Boolean>,
    recurrenceChoices: List<Pair<String, String>>,
    recurrence: MutableState<String>,
    categories: MutableState<String>,
    notes: MutableState<String>,
    error: MutableState<String?>,
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { typeMenu.value = true }, contentPadding = PaddingValues(8.dp)) {
                    // "＋" shows while no icon is chosen; a chosen symbol stays until another one
                    // is picked.
                    Text(icon.value.ifEmpty { "＋" })
                }
                DropdownMenu(typeMenu.value, onDismissRequest = { typeMenu.value = false }) {
                    types.forEach { (emoji, typeLabel) ->
                        DropdownMenuItem(
                            text = { Text("$emoji $typeLabel") },
                            onClick = {
                                icon.value = emoji
                                typeMenu.value = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // The title may wrap to three lines; its 500-character limit is checked only when
            // saving.
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Titre") },
                maxLines = 3,
            )
        }
    }
    item { SourceChips(item, space) }
    // eventRecurring comes from the payload and is only shown here; the editor offers no
    // recurrence choice for events.
    if (item.kind == "event" && item.payload.optBoolean("eventRecurring")) {
        item { Text("Cet événement se répète.") }
    }
    if (item.kind == "event") {
        item {
            OutlinedTextField(location.value, { location.value = it }, Modifier.fillMaxWidth(), label = { Text("Lieu") })
        }
    }
    if (item.kind == "task") {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unchecking hides the date fields but keeps their text; saveItem then stores a
                // null reminderAt.
                Checkbox(dated.value, { dated.value = it })
                Text("Date du rappel")
            }
        }
    }
    if (dated.value) {
        item {
            // Events label the field "Début" and tasks "Date"; both write into the same date
            // state.
            DateEntry(if (item.kind == "event") "Début" else "Date", date.value, { date.value = it })
            TimeEntry("Heure", time.value, { time.value = it })
        }
        if (item.kind == "event") {
            item {
                // The end fields exist only for dated events, and saveItem requires the end to be
                // after the start.
                DateEntry("Fin", endDate.value, { endDate.value = it })
                TimeEntry("Heure de fin", endTime.value, { endTime.value = it })
            }
        }
    }
    if (item.kind == "event") {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // allDay is only stored; it does not hide the time fields here.
                Checkbox(allDay.value, { allDay.value = it })
                Text("Journée entière")
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(eventAlarm.value, { eventAlarm.value = it })
                Text("Alarme avant l’événement")
            }
        }
        if (eventAlarm.value) {
            item {
                Column {
                    // Presets in minutes, two per row: 15 and 30, then 60 and 1440. They are
                    // stored in alarmChoice as text, e.g. "1440" labelled "1 jour avant".
                    listOf(listOf(15, 30), listOf(60, 24 * 60)).forEach { durations ->
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            durations.forEach { minutes ->
                                FilterChip(
                                    selected = alarmChoice.value == minutes.toString(),
                                    onClick = { alarmChoice.value = minutes.toString() },
                                    label = {
                                        Text(
                                            when (minutes) {
                                                60 -> "1 heure avant"
                                                24 * 60 -> "1 jour avant"
                                                else -> "$minutes min avant"
                                            },
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
            }
            item {
                FilterChip(
                    selected = alarmChoice.value == "custom",
                    onClick = { alarmChoice.value = "custom" },
                    label = { Text("Date et heure") },
                )
            }
            // The alarm's own date and time fields appear only for the custom choice.
            if (alarmChoice.value == "custom") {
                item {
                    DateEntry("Date du rappel", alarmDate.value, { alarmDate.value = it })
                    TimeEntry("Heure du rappel", alarmTime.value, { alarmTime.value = it })
                }
            }
        }
    } else {
        item {
            // Tasks only: the else branch covers every kind that is not an event. A blank due date
            // is allowed.
            DateEntry("Échéance (facultative)", dueDate.value, { dueDate.value = it })
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The chip index is the stored priority, so the chips' order must follow 0 Basse,
                // 1 Normale, 2 Haute.
                listOf("Basse", "Normale", "Haute").forEachIndexed { index, label ->
                    FilterChip(
                        selected = priority.intValue == index,
                        onClick = { priority.intValue = index },
                        label = { Text(label, fontSize = 12.sp) },
                    )
                }
            }
        }
    }
    if (item.kind == "task") {
        item {
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { recurrenceMenu.value = true }) {
                    // A stored recurrence missing from the choices shows its raw key.
                    Text("Répétition : ${recurrenceChoices.find { it.first == recurrence.value }?.second ?: recurrence.value}")
                }
                DropdownMenu(recurrenceMenu.value, { recurrenceMenu.value = false }) {
                    recurrenceChoices.forEach { (value, name) ->
                        DropdownMenuItem(
                            text = { Text(name) },
                            onClick = {
                                recurrence.value = value
                                recurrenceMenu.value = false
                            },
                        )
                    }
                }
            }
        }
    }
    item {
        OutlinedTextField(
            categories.value,
            { categories.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Catégories") },
            supportingText = { Text("Séparées par des virgules") },
        )
    }
    item {
        OutlinedTextField(
            notes.value,
            { notes.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Notes") },
            maxLines = 6,
            minLines = 2,
        )
    }
    // The local message is placed after the notes; editorList scrolls to the last item when it
    // appears.
    error.value?.let { message ->
        item { Text(message, color = MaterialTheme.colorScheme.error) }
    }
    // The note on repeating tasks follows the recurrence currently chosen, not the stored one.
    if (item.kind == "task" && recurrence.value != "none") {
        item {
            Text(
                "Cette tâche est répétitive : elle se termine quand vous la terminez, sans bloquer les occurrences suivantes.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // The external error is shown only when there is no local validation error.
    if (error.value == null && externalError != null) {
        // Comes last, so the scroll to the last item shows it.
        item { Text(externalError, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * A text field with a picker button. Typed text is kept exactly as typed; only the picker writes
 * DateFormat text.
 */
@Composable
fun DateEntry(label: String, value: String, change: (String) -> Unit) {
    val context = LocalContext.current
    // Opens a date picker seeded with the typed date, or today if it can't be parsed.
    val openPicker = remember(value, context, change) {
        {
            val current = parseDate(value) ?: LocalDate.now()
            // DatePickerDialog numbers months 0 to 11, hence month + 1 here and monthValue - 1
            // when seeding it.
            DatePickerDialog(context, { _, year, month, day ->
                change(LocalDate.of(year, month + 1, day).format(DateFormat))
            }, current.year, current.monthValue - 1, current.dayOfMonth).show()
        }
    }
    // The number keyboard suits the digit-only forms that parseDate also accepts.
    OutlinedTextField(value, change, Modifier.fillMaxWidth(), label = { Text(label) }, trailingIcon = {
        TextButton(onClick = openPicker) { Text("Choisir") }
    }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
}
/**
 * The same pattern as DateEntry, for times.
 */
@Composable
fun TimeEntry(label: String, value: String, change: (String) -> Unit) {
    val context = LocalContext.current
    // Opens a 24-hour time picker seeded with the typed time, or 09:00 if it can't be parsed.
    val openPicker = remember(value, context, change) {
        {
            val current = parseTime(value) ?: LocalTime.of(9, 0)
            // true asks for a 24-hour picker. The result is written as TimeFormat text; for
            // example, hour 9 and minute 5 give "09h05".
            TimePickerDialog(context, { _, hour, minute -> change(LocalTime.of(hour, minute).format(TimeFormat)) }, current.hour, current.minute, true).show()
        }
    }
    OutlinedTextField(value, change, Modifier.fillMaxWidth(), label = { Text(label) }, trailingIcon = {
        TextButton(onClick = openPicker) { Text("Choisir") }
    }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
}
