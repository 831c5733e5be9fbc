/*
 * Shows the account's connected devices in a dialog and lets the user request a diagnostic or
 * suspend, resume or disconnect a device, and also provides the screen shown while this device is
 * suspended. The dialog reads the session user and access status from repo.state, fetches the list
 * through repo.connectedDevices, and refetches whenever the user changes or the retry counter is
 * bumped. Device actions go through a second confirmation dialog and run controlDevice or
 * requestDiagnostic in the composition's coroutine scope. Those calls receive the dialog's state
 * holders directly, so the dialog and they share retry, error and mutation state.
 */
package online.lorratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The dialog closes itself when there is no session user or when access is no longer "active", so
 * callers only need to show it and supply close.
 */
@Composable
fun ConnectedDevicesDialog(repo: Repository, close: () -> Unit) {
    // Keep this dialog keyed to the session user so a new login never reuses an
    // older device list.
    val state by repo.state.collectAsState()
    val user = state.session?.user
    val result = remember(user) { mutableStateOf<JSONObject?>(null) }
    val error = remember(user) { mutableStateOf<String?>(null) }
    // Unkeyed state survives a user change, but the fetch effect sets loading back to true on
    // every run anyway.
    val loading = remember { mutableStateOf(true) }
    // Incrementing this counter is the only reload trigger besides a user change; it is also
    // handed to controlDevice and requestDiagnostic.
    val retry = remember { mutableIntStateOf(0) }
    // Holds the device being confirmed and one of "suspend", "resume" or "disconnect"; a non-null
    // value shows the confirmation dialog.
    val confirming = remember(user) { mutableStateOf<Pair<JSONObject, String>?>(null) }
    val mutating = remember { mutableStateOf(false) }
    val mutationError = remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    // Any status other than exactly "active" closes the dialog, including on first composition.
    LaunchedEffect(state.accessStatus) { if (state.accessStatus != "active") close() }

    // A change of user or retry count cancels the running fetch and starts a new one.
    LaunchedEffect(user, retry.intValue) {
        // Clearing the old result and error first means no stale list or message stays visible
        // during a reload.
        result.value = null; error.value = null; loading.value = true
        if (user == null) { close(); return@LaunchedEffect }
        try {
            result.value = repo.connectedDevices()
        } catch (cause: CancellationException) {
            // Let cancellation propagate instead of reporting it as an error.
            throw cause
        } catch (cause: Exception) {
            // Every non-cancellation failure maps to this one fixed message; the cause itself is
            // not shown.
            error.value = "Liste indisponible. Vérifie la connexion puis actualise."
        } finally {
            // Runs after success, failure or cancellation, so the spinner and the refresh button's
            // disabled state always end with the attempt.
            loading.value = false
        }
    }

    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Fermer") } },
        dismissButton = { TextButton(onClick = { retry.intValue++ }, enabled = !loading.value) { Text("Actualiser") } },
        title = { Text("Appareils connectés") },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    Text("Supprime l’accès d’un téléphone ou d’un navigateur oublié. Cela ne supprime jamais les données de l’Infirmier·e.")
                }
                if (loading.value) item { CircularProgressIndicator(strokeWidth = 2.dp) }
                error.value?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.error) } }
                result.value?.let { response ->
                    val devices = response.getJSONArray("devices")
                    // The count covers every entry in the array, whatever its status.
                    item { Text("${devices.length()} connexion(s) au compte", fontWeight = FontWeight.SemiBold) }
                    items(devices.length()) { index ->
                        val device = devices.getJSONObject(index)
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(5.dp),
                            ) {
                                // The name is read with getString, while the other fields below
                                // use opt readers or explicit checks.
                                Text(device.getString("name"), fontWeight = FontWeight.SemiBold)
                                if (device.optBoolean("current")) {
                                    Text("Cet appareil", color = MaterialTheme.colorScheme.primary)
                                }
                                // isNull is true both for an explicit null and for a missing key,
                                // so either case shows the "not yet observed" text.
                                val seen = if (device.isNull("lastSeenAt")) "pas encore observée" else dateLabel(device.getString("lastSeenAt"))
                                Text("Dernière activité · $seen")
                                Text("Connecté depuis le ${dateLabel(device.getString("connectedAt"))}")
                                // Any status other than "suspended", including a missing one, is
                                // shown as active.
                                val status = if (device.optString("status") == "suspended") "Accès suspendu" else "Accès actif"
                                Text(status, fontWeight = FontWeight.SemiBold)
                                val diagnostic = device.optJSONObject("diagnostic")
                                // A device without a diagnostic object gets a fixed explanatory
                                // line instead of the diagnostic details.
                                if (diagnostic == null) Text("Diagnostic disponible après mise à jour de LorraTro sur cet appareil.")
                                else {
                                    Text("LorraTro ${diagnostic.optString("appVersion")} · ${diagnostic.optString("platform")}")
                                    val lastDiagnostic = device.optString("diagnosticAt")
                                    Text("Diagnostic du ${dateLabel(lastDiagnostic)}")
                                    // optInt yields 0 for missing counts, so an empty report reads
                                    // "0 en attente · 0 conflit(s)".
                                    Text("${diagnostic.optInt("pending")} en attente · ${diagnostic.optInt("conflicts")} conflit(s)")
                                    // Checking has separates an absent alarm flag, which prints
                                    // nothing, from false, which prints "disabled".
                                    if (diagnostic.has("alarmsEnabled")) {
                                        val alarms = if (diagnostic.optBoolean("alarmsEnabled")) "Alarmes activées" else "Alarmes désactivées"
                                        Text(alarms)
                                    }
                                }
                                // has only checks that the key exists, so even a null value shows
                                // the pending notice.
                                if (device.has("diagnosticRequestedAt")) Text("Diagnostic demandé · en attente du prochain contact")
                                // Diagnostics are offered only for devices with an id that are not
                                // suspended; failures are reported through the list's error, not
                                // mutationError.
                                if (device.has("id") && device.optString("status") != "suspended") {
                                    TextButton(
                                        onClick = { coroutineScope.launch { requestDiagnostic(repo, device, retry, error) } },
                                    ) { Text("Demander un diagnostic") }
                                }
                                // Access actions require a device id.
                                if (device.has("id")) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // The same button suspends an active device or resumes a
                                        // suspended one, and opening the confirmation clears any
                                        // earlier mutation error.
                                        TextButton(
                                            onClick = {
                                                confirming.value = device to (if (device.optString("status") == "suspended") "resume" else "suspend")
                                                mutationError.value = null
                                            },
                                            enabled = !mutating.value,
                                        ) { Text(if (device.optString("status") == "suspended") "Réactiver" else "Suspendre") }
                                        TextButton(
                                            onClick = { confirming.value = device to "disconnect"; mutationError.value = null },
                                            enabled = !mutating.value,
                                        ) { Text("Déconnecter") }
                                    }
                                }
                            }
                        }
                    }
                    item {
                        Text(
                            "Un appareil hors ligne appliquera le changement à son prochain contact. Ses données locales non envoyées sont conservées et ne sont jamais transmises au serveur pendant la suspension.",
                        )
                    }
                }
            }
        },
    )
    // The pair is destructured into the target device and its action string.
    confirming.value?.let { (device, action) ->
        val label = when (action) {
            "suspend" -> "Suspendre"
            "resume" -> "Réactiver"
            else -> "Déconnecter"
        }
        // While a mutation is running, dismissal is ignored so the dialog stays up until
        // controlDevice updates the shared state.
        AlertDialog(
            onDismissRequest = { if (!mutating.value) confirming.value = null },
            title = { Text("$label ${device.optString("name", "cet appareil")} ?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        when (action) {
                            "suspend" -> "L’accès sera bloqué jusqu’à réactivation depuis un autre appareil."
                            "resume" -> "Cette connexion retrouvera l’accès au compte et la synchronisation."
                            else -> "Cette connexion sera fermée. Il faudra se reconnecter. Les modifications locales non envoyées sont conservées."
                        },
                    )
                    Text("Un appareil hors ligne appliquera l’ordre à son prochain contact.")
                    mutationError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        mutating.value = true
                        coroutineScope.launch {
                            // mutating is set to true before launching, so both confirmation
                            // buttons and the card actions disable in the same frame as the click.
                            controlDevice(repo, device, action, confirming, retry, mutationError, mutating)
                        }
                    },
                    enabled = !mutating.value,
                ) { Text(if (mutating.value) "En cours…" else label) }
            },
            dismissButton = { TextButton(onClick = { confirming.value = null }, enabled = !mutating.value) { Text("Annuler") } },
        )
    }
}

/**
 * Shown when this device is suspended; the user can only ask for a sync, and the button stays
 * disabled while state.syncing is true.
 */
@Composable
fun DeviceAccessScreen(repo: Repository) {
    val state by repo.state.collectAsState()
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("LorraTro", style = MaterialTheme.typography.headlineLarge)
        Text("Appareil suspendu", style = MaterialTheme.typography.headlineSmall)
        Text("Réactive cet appareil depuis Paramètres → Appareils connectés sur un autre appareil.")
        Text("Les modifications locales non envoyées sont conservées.")
        Button(
            onClick = { scope.launch { syncDevices(repo) } },
            enabled = !state.syncing,
        ) { Text("Vérifier maintenant") }
    }
}
