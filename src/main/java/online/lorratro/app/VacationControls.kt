/*
 * Shows the user's Pro vacation periods as a card and lets them add, edit or delete one through
 * dialogs. Two state holders drive the dialogs: a non-null `selection` opens the editor and a
 * non-null `deletion` opens the delete confirmation. Saving and deleting run in a coroutine and
 * are handed the repository and the holder itself, not just its value. The editor keeps its own
 * text fields, checks them on confirm, and passes a rebuilt item back through `save`.
 */
package online.lorratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun VacationControls(repo: Repository, items: List<Item>) {
    // The scope is tied to this composition, so launched save or delete work is cancelled if the
    // controls leave the screen.
    val scope = rememberCoroutineScope()
    // The MutableState object is kept, not only the delegate, because `saveUpdatedItem` receives
    // the holder; `selected` reads and writes the same state.
    val selection = remember { mutableStateOf<Item?>(null) }
    var selected by selection
    // Same pattern as `selection`: `deleteItem` gets this holder, and a non-null value keeps the
    // confirmation dialog open.
    val deletion = remember { mutableStateOf<Item?>(null) }
    var deleting by deletion
    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Vacances · Pro", fontSize = 21.sp)
            Text(
                "Les vacances suspendent uniquement les rappels Pro sur tes appareils. Les rappels Perso restent actifs.",
            )
            // Only undeleted items of kind "vacation" are listed, ordered by plain string
            // comparison of the stored `startAt` text rather than by parsed instants.
            items.filter { it.kind == "vacation" && !it.deleted }
                .sortedBy { it.payload.optString("startAt") }
                .forEach { item ->
                    Column {
                        // `optBoolean` yields false when the key is absent, so an item with no
                        // `enabled` flag is labelled as disabled here.
                        Text(
                            item.payload.optString("title") +
                                if (item.payload.optBoolean("enabled")) "" else " · désactivée",
                        )
                        Text(
                            "${dateLabel(item.payload.optString("startAt"))} " +
                                "→ ${dateLabel(item.payload.optString("endAt"))}",
                            fontSize = 13.sp,
                        )
                        Row {
                            // Both actions are blocked while the item is in conflict, which
                            // matches the hint shown below it.
                            TextButton(
                                onClick = { selected = item },
                                enabled = !item.conflict,
                            ) { Text("Modifier") }
                            TextButton(
                                onClick = { deleting = item },
                                enabled = !item.conflict,
                            ) { Text("Supprimer") }
                        }
                        // The hint appears only for pending items, and the wording depends on
                        // whether that pending item is also in conflict.
                        if (item.pending) Text(
                            if (item.conflict) "Deux versions à résoudre dans Synchronisation" else "En attente de synchronisation",
                            fontSize = 12.sp,
                        )
                    }
                }
            // A new period runs from midnight today in the device zone to midnight seven days
            // later, so the editor opens showing 00:00 for both times. It is only placed in
            // `selected`; nothing is passed to the repository until the editor saves.
            OutlinedButton(onClick = {
                val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault())
                selected = Item(
                    UUID.randomUUID().toString(),
                    "vacation",
                    JSONObject()
                        .put("title", "Vacances")
                        .put("space", "pro")
                        .put("startAt", start.toInstant().toString())
                        .put("endAt", start.plusDays(7).toInstant().toString())
                        .put("enabled", true),
                )
            }) { Text("+ Ajouter une période de vacances") }
        }
    }
    // The editor stays open as long as `selected` is non-null; `dismiss` clears it, and `save`
    // hands the edited item and the holder to `saveUpdatedItem`.
    selected?.let { vacation ->
        // Keyed by id so the editor's remembered fields reset for another item
        key(vacation.id) {
            VacationEditor(
                vacation,
                dismiss = { selected = null },
                save = { scope.launch { saveUpdatedItem(repo, it, selection) } },
            )
        }
    }
    // Confirming launches `deleteItem` with the `deletion` holder, and the dialog stays until
    // `deleting` becomes null.
    deleting?.let { vacation ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Supprimer ces vacances ?") },
            text = {
                Text(
                    "Les rappels Pro seront de nouveau livrés s'ils ont lieu pendant la période. Cette répétition sera aussi supprimée chez tes autres appareils.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { deleteItem(repo, vacation, deletion) }
                }) { Text("Supprimer") }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text("Annuler") }
            },
        )
    }
}

/**
 * Edits one vacation item in a dialog, holding each field as text until confirm, when all fields
 * are parsed and checked together.
 */
@Composable
private fun VacationEditor(item: Item, dismiss: () -> Unit, save: (Item) -> Unit) {
    // The pattern `uu` gives a two-digit year, so the fields show dates such as 05.03.25.
    val dateFormat = DateTimeFormatter.ofPattern("dd.MM.uu")
    val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
    // `getString` throws when the key is missing, so the item must carry both `startAt` and
    // `endAt`. These values are recomputed on each recomposition but only seed the remembered
    // fields below.
    val start = Instant.parse(item.payload.getString("startAt")).atZone(ZoneId.systemDefault())
    val end = Instant.parse(item.payload.getString("endAt")).atZone(ZoneId.systemDefault())
    var title by remember { mutableStateOf(item.payload.optString("title")) }
    var startDate by remember { mutableStateOf(start.format(dateFormat)) }
    var startTime by remember { mutableStateOf(start.format(timeFormat)) }
    var endDate by remember { mutableStateOf(end.format(dateFormat)) }
    var endTime by remember { mutableStateOf(end.format(timeFormat)) }
    // Unlike the list label, a missing `enabled` flag defaults to true here.
    var enabled by remember { mutableStateOf(item.payload.optBoolean("enabled", true)) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Vacances Pro") },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    OutlinedTextField(
                        title,
                        { title = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("Nom") },
                    )
                }
                item {
                    DateEntry("Début", startDate) { startDate = it }
                    TimeEntry("Heure de début", startTime) { startTime = it }
                }
                item {
                    DateEntry("Fin", endDate) { endDate = it }
                    TimeEntry("Heure de fin", endTime) { endTime = it }
                }
                item {
                    Row {
                        Checkbox(enabled, { enabled = it })
                        Text("Période active")
                    }
                }
                // The error row is added to the list only after a failed confirm has set a
                // message.
                error?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val parsedStartDate = parseDate(startDate)
                val parsedStartTime = parseTime(startTime)
                val parsedEndDate = parseDate(endDate)
                val parsedEndTime = parseTime(endTime)
                if (title.isBlank() || title.length > 500 || parsedStartDate == null || parsedStartTime == null ||
                    parsedEndDate == null || parsedEndTime == null
                ) {
                    // This branch is taken for a blank title, a title over 500 characters before
                    // trimming, or any date or time that fails to parse.
                    error = "Vérifie le nom et les dates."
                    return@TextButton
                }
                val parsedStart = parsedStartDate.atTime(parsedStartTime).atZone(ZoneId.systemDefault()).toInstant()
                val parsedEnd = parsedEndDate.atTime(parsedEndTime).atZone(ZoneId.systemDefault()).toInstant()
                if (!parsedEnd.isAfter(parsedStart)) {
                    error = "La fin doit suivre le début."
                    return@TextButton
                }
                save(
                    item.copy(payload = JSONObject()
                        .put("title", title.trim())
                        .put("space", "pro")
                        .put("startAt", parsedStart.toString())
                        .put("endAt", parsedEnd.toString())
                        .put("enabled", enabled)),
                )
            }) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(dismiss) { Text("Annuler") } },
    )
}
