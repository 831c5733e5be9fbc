/*
 * Stores shared settings as "preference" items with fixed ids, with each value kept as a JSON
 * string inside the payload. It also shows a card and dialog for editing the shared category
 * catalog. The card reads the catalog through SharedPreferences.value and saves edits through
 * SharedPreferences.item and the repository.
 */
package online.lorratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object SharedPreferences {
  /**
   * Every name other than the two listed, including "categories", maps to the same third id.
   * Because the ids are fixed, saving a setting again replaces one item rather than adding
   * another.
   */
  fun id(name: String): String = when (name) {
    "appearance" -> "1b92b7f0-ef9e-4a25-a809-7cf653c49b01"
    "calendarVisibility" -> "1b92b7f0-ef9e-4a25-a809-7cf653c49b03"
    else -> "1b92b7f0-ef9e-4a25-a809-7cf653c49b02"
  }
  /**
   * getString throws when "value" is missing, and the JSON parse can fail. runCatching turns both
   * into null.
   */
  fun value(items: List<Item>, name: String): JSONObject? =
    items.firstOrNull { it.kind == "preference" && !it.deleted && it.id == id(name) }
      ?.let { runCatching { JSONObject(it.payload.getString("value")) }.getOrNull() }
  fun item(name: String, value: JSONObject) =
    Item(id(name), "preference", JSONObject().put("title", if (name == "appearance") "Apparence" else "Catégories").put("setting", name).put("value", value.toString()))
}

@Composable
fun CategoryControls(repo: Repository, items: List<Item>) {
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf(false) }
    var names by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The shared catalog wins; otherwise the categories used by the items are collected.
    val sharedCatalog = SharedPreferences.value(items, "categories")
        ?.optJSONArray("names")
    // The shared catalog keeps its stored order. Only the fallback is deduplicated and sorted,
    // e.g. items with [b, a] and [a] give [a, b].
    val catalog = sharedCatalog?.let { catalogArray ->
        (0 until catalogArray.length()).map { catalogArray.getString(it) }
    } ?: items.flatMap { item ->
        val categoryArray = item.payload.optJSONArray("categories")
        // Items without a categories array add nothing.
        if (categoryArray == null) emptyList()
        else (0 until categoryArray.length()).map { categoryArray.getString(it) }
    }.distinct().sorted()
    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Catégories partagées", fontSize = 21.sp)
            Text(if (catalog.isEmpty()) "Aucune catégorie." else catalog.joinToString(", "))
            // Opening the dialog loads the current catalog one name per line and clears any
            // earlier error.
            OutlinedButton(onClick = { names = catalog.joinToString("\n"); error = null; editing = true }) { Text("Modifier") }
        }
    }
    if (editing) {
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton({
                    // Lines are trimmed and blanks and duplicates are dropped, keeping first
                    // order. For example, " a", "", "a", "b" gives [a, b].
                    val list = names.lines().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
                    // Limits are checked before anything is saved, and the dialog stays open
                    // showing the message.
                    if (list.size > 200 || list.any { it.length > 80 }) error = "Au plus 200 catégories de 80 caractères."
                    else scope.launch {
                        val item = SharedPreferences.item("categories", JSONObject().put("names", JSONArray(list)))
                        // The dialog closes only when save returns true. Otherwise it stays open
                        // with no new error text.
                        if (repo.save(item)) editing = false
                    }
                }) { Text("Enregistrer") }
            },
            dismissButton = { TextButton({ editing = false }) { Text("Annuler") } },
            title = { Text("Catégories partagées") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Une catégorie par ligne. Le catalogue est partagé avec Windows et le site.")
                    OutlinedTextField(names, { names = it }, Modifier.fillMaxWidth(), label = { Text("Catégories") }, maxLines = 8, minLines = 4)
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
}
