/*
 * Turns a devices JSON response into one flat list of provider connections, taken only from
 * devices whose diagnostic reports the "windows" platform, and marks each connection stale when
 * the device's diagnostic time is missing, unreadable or more than 180 seconds old. The composable
 * rebuilds that list every 30 seconds and on each refresh, shows a full-width button when showAll
 * is set or some connection needs attention, and opens a dialog listing every connection. Its
 * remembered list, message, open flag and busy flag are shared by the polling loop, the button and
 * the dialog; busy disables reconnect and refresh while a reconnect request runs.
 */
package online.lorratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

object ConnectionHealth {
    fun read(response: JSONObject, now: Instant = Instant.now()): List<ProviderConnection> {
        // With no "devices" array the result is empty instead of an error.
        val devices = response.optJSONArray("devices") ?: return emptyList()
        return (0 until devices.length()).flatMap { index ->
            val device = devices.getJSONObject(index)
            val diag = device.optJSONObject("diagnostic")
            val connections = diag?.optJSONArray("connections")
            // A device with no diagnostic object, a platform other than "windows", or no
            // connections array adds nothing to the result.
            if (diag?.optString("platform") != "windows" || connections == null) return@flatMap emptyList()
            // runCatching turns a missing or unparsable timestamp into null, so the device counts
            // as stale instead of failing the read.
            val collectedAt = runCatching { Instant.parse(device.optString("diagnosticAt")) }.getOrNull()
            // isBefore is strict. With now at 12:00:00 the cut-off is 11:57:00, so 11:56:59 is
            // stale and 11:57:00 is not.
            val stale = collectedAt == null || collectedAt.isBefore(now.minusSeconds(180))
            (0 until connections.length()).map { i ->
                val connection = connections.getJSONObject(i)
                // getString throws when any of these keys is absent, so one incomplete connection
                // or device aborts the whole read. Only deviceStatus uses optString and tolerates
                // a missing field.
                ProviderConnection(
                    id = connection.getString("id"), provider = connection.getString("provider"),
                    label = connection.getString("label"), state = connection.getString("state"),
                    deviceId = device.getString("id"), deviceName = device.getString("name"),
                    deviceStatus = device.optString("status"), stale = stale
                )
            }
        }
    }
}

@Composable
fun ConnectionHealthControl(repo: Repository, showAll: Boolean) {
    // This holds the last list that was read successfully. A failed reload leaves it unchanged.
    val accounts = remember { mutableStateOf<List<ProviderConnection>>(emptyList()) }
    val open = remember { mutableStateOf(false) }
    // This holds the most recent error or server reply shown at the bottom of the dialog.
    val message = remember { mutableStateOf("") }
    // This is true while a reconnect request runs. It disables every reconnect button and the
    // refresh button.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // On success the list is replaced. On any exception, including a JSON key missing in read, the
    // previous list stays and only the message changes.
    suspend fun reload() {
        try { accounts.value = ConnectionHealth.read(repo.connectedDevices()) }
        catch (_: Exception) { message.value = "État indisponible. Vérifie la connexion et actualise." }
    }
    // Refreshes the connection state every 30 seconds while composed.
    LaunchedEffect(repo) { while (true) { reload(); delay(30_000) } }
    // These are the connections that drive the button label and decide whether the button appears
    // when showAll is false.
    val issues = accounts.value.filter { it.needsAttention }
    if (showAll || issues.isNotEmpty()) {
        OutlinedButton(
            onClick = { open.value = true; scope.launch { reload() } },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                when {
                    issues.isEmpty() -> "Connexions des comptes"
                    // With exactly one issue, any provider other than "google" is labelled
                    // Microsoft.
                    issues.size == 1 -> (if (issues.first().provider == "google") "Google" else "Microsoft") + " · Reconnecter"
                    else -> "${issues.size} comptes à vérifier"
                },
            )
        }
    }
    // The dialog is composed only while open is true. Closing it sets open to false, which drops
    // the dialog on the next recomposition.
    if (!open.value) return
    AlertDialog(
        onDismissRequest = { open.value = false },
        title = { Text("Google et Microsoft") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Google et Microsoft se synchronisent via LorraTro Windows. La reconnexion ouvre la validation sur le PC indiqué.")
                // This shows when nothing has been read yet or every device was filtered out.
                if (accounts.value.isEmpty()) Text("Aucun état reçu. Ouvre la dernière version de LorraTro sur le PC qui relie tes comptes.")
                accounts.value.forEach { connection ->
                    Card {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text((if (connection.provider == "google") "Google" else "Microsoft") + " · " + connection.label)
                            Text(connection.description)
                            Text(connection.deviceName + if (connection.stale) " · état ancien, ouvre LorraTro sur ce PC" else "")
                            // A reconnect button is offered only for connections that need
                            // attention.
                            if (connection.needsAttention) Button(
                                enabled = !busy.value,
                                onClick = {
                                    busy.value = true
                                    scope.launch {
                                        // The reply's "message" field is shown on success and the
                                        // exception text on failure. Either way, finally clears
                                        // busy and re-enables the buttons.
                                        try { message.value = repo.requestReconnect(connection).optString("message") }
                                        catch (exc: Exception) { message.value = exc.message ?: "Demande impossible. Réessaie." }
                                        finally { busy.value = false }
                                    }
                                },
                            ) { Text("Relancer la connexion") }
                        }
                    }
                }
                if (message.value.isNotBlank()) Text(message.value)
            }
        },
        confirmButton = { TextButton(onClick = { open.value = false }) { Text("Fermer") } },
        dismissButton = { TextButton(enabled = !busy.value, onClick = { scope.launch { reload() } }) { Text("Actualiser") } },
    )
}
