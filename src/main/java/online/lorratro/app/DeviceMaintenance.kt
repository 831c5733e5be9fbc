/*
 * Sends this device's diagnostic state to the server, limited per session, and shows a settings
 * card with a button that opens the download page for a new version. report holds a Mutex for its
 * whole run, so only one report is in progress at a time. Its throttle fields are reset whenever
 * the session token changes. It asks the server whether a maintenance request is pending, then
 * posts the counts built by payload together with the reminder permission flags. The composable
 * only shows text and opens ANDROID_DOWNLOAD through an ACTION_VIEW intent.
 */
package online.lorratro.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class DeviceMaintenance(private val context: Context, private val api: Api) {
    private val gate = Mutex()
    private var owner = ""
    private var nextCheck = 0L
    private var lastSent = 0L

    suspend fun report(session: Session, store: Store, force: Boolean = false) {
        // A forced call waits for the gate, while any other call returns at once if a report is
        // already running; that early return happens before the try block, so it never unlocks a
        // gate it does not hold.
        if (force) gate.lock() else if (!gate.tryLock()) return
        try {
            // A new session token clears both timers, so the first report for that session is not
            // held back by an earlier session.
            if (owner != session.token) {
                owner = session.token
                nextCheck = 0L
                lastSent = 0L
            }
            val now = SystemClock.elapsedRealtime()
            // force skips only this 15-second limit on polling; the one-minute limit below still
            // applies to it.
            if (!force && now < nextCheck) return
            nextCheck = now + 15_000
            // A blank requestId, or the literal text "null", counts as no pending request.
            val requestId = api.call("GET", "/v1/maintenance", session.token).optString("requestId")
                .takeUnless { it.isBlank() || it == "null" }
            // Without a pending request, report at most once a minute.
            if (requestId == null && lastSent != 0L && now - lastSent < 60_000) return
            val items = store.items(session.user)
            val reminders = Reminders.get(context)
            api.call("POST", "/v1/diagnostics", session.token, payload(items, store.cursor(session.user), store.count(session.user)).put("requestId", requestId ?: JSONObject.NULL).put("alarmsEnabled", reminders.enabled).put("notificationsAllowed", reminders.notificationsAllowed()).put("exactAlarmsAllowed", reminders.exactAllowed()).put("fullScreenAllowed", reminders.fullScreenAllowed()).toString())
            // lastSent is set only after the POST succeeds, so a failed send leaves the one-minute
            // window open for the next call. Example: a send at t=0 with no pending request means
            // a call at t=30 s returns early, and a call at t=61 s posts again.
            lastSent = now
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops properly. Other errors are ignored,
            // and because nextCheck was already moved forward, the next attempt waits 15 seconds.
            throw e
        } catch (_: Exception) {
        } finally {
            gate.unlock()
        }
    }

    companion object {
        /**
         * automaticHiddenCopies is the number of live events minus the number of live events left
         * in CalendarLayout.automaticCopies(items). For example, 10 live events with 7 remaining
         * gives 3.
         */
        fun payload(items: List<Item>, cursor: Long, pending: Int) = JSONObject()
            .put("platform", "android")
            .put("appVersion", "0.1.28-preview")
            .put("cursor", cursor)
            .put("pending", pending)
            .put("conflicts", items.count { it.conflict })
            .put("events", items.count { it.kind == "event" && !it.deleted })
            .put("automaticHiddenCopies", items.count { it.kind == "event" && !it.deleted } - CalendarLayout.automaticCopies(items).count { it.kind == "event" && !it.deleted })
            .put("timeZone", ZoneId.systemDefault().id)
    }
}

const val ANDROID_DOWNLOAD = "https://downloads.example/telechargements/android.html"

@Composable
fun RemoteMaintenanceSettings() {
    val context = LocalContext.current

    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Diagnostic et mises à jour")
            Text("LorraTro 0.1.28-preview")
            Text(
                "L’état de LorraTro et des alarmes est partagé avec les appareils de ton compte à chaque contact. " +
                        "En veille, le prochain contact dépend d’Android."
            )
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(ANDROID_DOWNLOAD))
                    )
                }
            ) {
                Text("Télécharger la nouvelle version")
            }
            Text(
                "Télécharge la nouvelle version puis valide son installation sur ce " +
                        "téléphone. Tes rappels et ton compte sont conservés."
            )
        }
    }
}
