package online.lorratro.app

import android.content.Context
import android.os.SystemClock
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
        // A forced report waits for any report already running; an unforced one is dropped while
        // another holds the lock.
        if (force) gate.lock() else if (!gate.tryLock()) return
        try {
            // Throttle state belongs to one token, so a new session can check and report at once.
            if (owner != session.token) {
                owner = session.token
                nextCheck = 0L
                lastSent = 0L
            }
            val now = SystemClock.elapsedRealtime()
            if (!force && now < nextCheck) return
            // Set before the network calls, so a failing check is retried 15 s later at the
            // earliest rather than on every call.
            nextCheck = now + 15_000
            val requestId = api.call("GET", "/v1/maintenance", session.token).optString("requestId")
                .takeUnless { it.isBlank() || it == "null" }
            // Without a pending request, report at most once a minute.
            if (requestId == null && lastSent != 0L && now - lastSent < 60_000) return
            val items = store.items(session.user)
            val reminders = Reminders.get(context)
            api.call("POST", "/v1/diagnostics", session.token, payload(items, store.cursor(session.user), store.count(session.user)).put("requestId", requestId ?: JSONObject.NULL).put("alarmsEnabled", reminders.enabled).put("notificationsAllowed", reminders.notificationsAllowed()).put("exactAlarmsAllowed", reminders.exactAllowed()).put("fullScreenAllowed", reminders.fullScreenAllowed()).toString())
            // Only set after the POST returns, so a failed send does not start the one-minute
            // wait.
            lastSent = now
        } catch (e: CancellationException) {
            // Cancellation must propagate; every other failure is swallowed and retried on a later
            // call.
            throw e
        } catch (_: Exception) {
        } finally {
            gate.unlock()
        }
    }

    companion object {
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
