/*
 * Keeps the signed-in session and a ScreenState flow for the UI, and keeps local edits in step
 * with the server. At startup it decrypts the saved session from shared preferences and completes
 * the ready deferred, which most public calls await first. Edits go into Store first. sync then
 * pushes pending changes and pulls server pages, under a mutex that authenticate and logout also
 * hold. Server answers and device actions set an access status of "active", "suspended" or
 * "disconnected", which decides whether items are shown and edits accepted.
 */
package online.lorratro.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * When backgroundWork is false, no network callback is registered, no WorkManager job is queued,
 * reminders are left alone and no automatic sync or maintenance report is started.
 */
class Repository(
    private val context: Context,
    val store: Store = Store(context),
    private val api: Api = Api(),
    sessionPreferences: String = "lorratro-session",
    private val backgroundWork: Boolean = true
) {
    private val vault = Vault()
    private val prefs = context.getSharedPreferences(sessionPreferences, Context.MODE_PRIVATE)
    private val mutex = Mutex()
    /**
     * Completed in a finally block, so callers that await it never hang, even when the saved
     * session cannot be opened.
     */
    private val ready = CompletableDeferred<Unit>()
    val state = MutableStateFlow(ScreenState())
    /**
     * SupervisorJob keeps one failing launched sync from cancelling the other coroutines started
     * in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val maintenance = DeviceMaintenance(context, api)

    init {
        scope.launch {
            try {
                // With no saved entry, nothing is restored and state keeps its default, with no
                // session.
                prefs.getString("session", null)?.let { saved ->
                    val json = JSONObject(vault.open(saved, "session"))
                    // Set before refresh, because refresh reads accessStatus to decide whether
                    // items are loaded.
                    state.value = state.value.copy(accessStatus = json.optString("access", "active"))
                    refresh(
                        Session(
                            json.getString("user"),
                            json.getString("token"),
                            json.getString("email")
                        ),
                        "Cache chiffré · vérification du VPS"
                    )
                }
            } catch (e: Exception) {
                // Replaces the whole state, so the session is null and the user must sign in
                // again.
                state.value = ScreenState(
                    error = "La session locale ne peut pas être ouverte. Reconnecte-toi ; les données locales sont conservées."
                )
            } finally {
                ready.complete(Unit)
            }
            // Runs only after ready is completed: sync awaits ready, so calling it earlier in this
            // coroutine would wait forever.
            if (backgroundWork) sync()
        }
        if (backgroundWork) {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Each newly available default network triggers a sync; the mutex
                        // serialises it with any sync already running.
                        scope.launch { sync() }
                    }
                })
        }
    }

    /**
     * Rebuilds ScreenState from Store. The defaults carry over the current values, but syncing
     * defaults to false and error to null, so every call clears a shown error unless one is
     * passed.
     */
    private fun refresh(
        session: Session? = state.value.session,
        status: String = state.value.status,
        syncing: Boolean = false,
        error: String? = null,
        online: Boolean = state.value.online,
        lastSyncedAt: Long? = state.value.lastSyncedAt
    ) {
        val access = state.value.accessStatus
        // Items are hidden while access is suspended or disconnected, but the pending count below
        // still reflects the store.
        val items = if (access == "active" && session != null) store.items(session.user) else emptyList()
        val count = if (session == null) 0 else store.count(session.user)
        state.value =
            ScreenState(session, items, count, syncing, status, error, online, lastSyncedAt, access)
        // Passes a null user after logout or disconnection, together with the item list that was
        // just loaded.
        if (backgroundWork) Reminders.get(context).reconcile(session?.user, state.value.items)
    }

    fun refreshFromCache() {
        scope.launch {
            // Waits for the startup restore, so an early call does not rebuild the state from a
            // session that has not been loaded yet.
            ready.await()
            refresh()
            sync()
        }
    }

    private fun updateAccess(session: Session, access: String) {
        // Ignored if the session changed during the request, so a late answer cannot alter another
        // login.
        if (state.value.session?.token != session.token) return
        if (access == "disconnected") {
            // Disconnection deletes the saved session; check throws if the preferences could not
            // be written.
            check(prefs.edit().remove("session").commit())
            state.value = state.value.copy(accessStatus = access)
            refresh(null, "Appareil déconnecté · reconnecte-toi", online = false)
        } else {
            val json = JSONObject()
                .put("user", session.user)
                .put("token", session.token)
                .put("email", session.email)
                .put("access", access)
            // The access status is sealed with the session, so a restart restores "suspended" and
            // not only "active".
            check(prefs.edit().putString("session", vault.seal(json.toString(), "session")).commit())
            state.value = state.value.copy(accessStatus = access)
            refresh(status = if (access == "suspended") "Appareil suspendu" else "Accès réactivé", online = false)
        }
        if (backgroundWork) Reminders.get(context).reload()
    }

    private fun accessError(session: Session, error: Exception) {
        // Only 401 (becomes disconnected) and 423 (becomes suspended) change access; every other
        // error leaves it as it is.
        if (error is ApiError && (error.code == 401 || error.code == 423)) {
            updateAccess(session, if (error.code == 423) "suspended" else "disconnected")
        }
    }

    suspend fun reportDiagnostic() = withContext(Dispatchers.IO) {
        ready.await()
        // Yields null when nobody is signed in; true is passed as the last argument, unlike the
        // report at the end of sync.
        state.value.session?.let { maintenance.report(it, store, true) }
    }

    suspend fun requestDiagnostic(device: String): JSONObject = withContext(Dispatchers.IO) {
        // Throws IllegalStateException when no session is held.
        val session = state.value.session ?: error("Connexion requise")
        api.call("POST", "/v1/devices/$device/diagnostics", session.token, "{}")
    }

    suspend fun connectedDevices(): JSONObject = withContext(Dispatchers.IO) {
        ready.await()
        val session = state.value.session ?: error("Connexion requise")
        val result = try {
            api.call("GET", "/v1/devices", session.token)
        } catch (error: Exception) {
            accessError(session, error)
            throw error
        }
        // The answer is discarded with an error if another account signed in while the request was
        // running.
        check(state.value.session?.user == session.user) { "Le compte a changé" }
        result
    }

    suspend fun requestReconnect(account: ProviderConnection): JSONObject = withContext(Dispatchers.IO) {
        ready.await()
        val session = state.value.session ?: error("Reconnecte-toi à LorraTro")
        // Only accounts flagged as needing attention can be reconnected; otherwise check throws
        // before any request.
        check(account.needsAttention)
        // UUID.fromString throws IllegalArgumentException on a malformed id, before anything is
        // sent.
        val device = UUID.fromString(account.deviceId)
        val result = try {
            api.call("POST", "/v1/devices/$device/reconnect", session.token, JSONObject().put("accountId", account.id).toString())
        } catch (error: Exception) {
            accessError(session, error)
            throw error
        }
        check(state.value.session?.token == session.token) { "Le compte a changé" }
        result
    }

    suspend fun controlDevice(id: String, action: String): JSONObject = withContext(Dispatchers.IO) {
        ready.await()
        val session = state.value.session ?: error("Connexion requise")
        check(state.value.accessStatus == "active")
        val device = UUID.fromString(id)
        // Only these three actions are accepted; any other value throws before the request.
        check(action in setOf("suspend", "resume", "disconnect"))
        val result = try {
            api.call("POST", "/v1/devices/$device/actions", session.token, JSONObject().put("action", action).toString())
        } catch (error: Exception) {
            accessError(session, error)
            throw error
        }
        check(state.value.session?.token == session.token) { "Le compte a changé" }
        // When the action targeted this device, the returned status becomes the local access
        // status, e.g. "suspend" → "suspended".
        if (result.optBoolean("current")) updateAccess(session, result.getString("status"))
        result
    }

    suspend fun authenticate(email: String, password: String, invitation: String?) =
        withContext(Dispatchers.IO) {
            ready.await()
            mutex.withLock {
                state.value = state.value.copy(syncing = true, error = null)
                try {
                    val json = JSONObject()
                        .put("email", email.trim())
                        .put("password", password)
                        .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}")
                        .apply { invitation?.let { put("invitation", it.trim()) } }
                    // A non-null invitation selects registration; without one the same body goes
                    // to login.
                    val result = api.call("POST", if (invitation == null) "/v1/auth/login" else "/v1/auth/register", null, json.toString())
                    // The email is sent trimmed but kept in the session trimmed and lower-cased.
                    val session = Session(result.getString("userId"), result.getString("accessToken"), email.trim().lowercase())
                    // A failed write throws inside the try, so the user sees the generic friendly
                    // message and no session is set.
                    check(
                        prefs.edit().putString(
                            "session",
                            vault.seal(JSONObject().put("user", session.user).put("token", session.token).put("email", session.email).toString(), "session")
                        ).commit()
                    )
                    state.value = state.value.copy(accessStatus = "active")
                    refresh(session, "Connecté à LorraTro")
                } catch (error: Exception) {
                    state.value = state.value.copy(syncing = false, error = friendly(error))
                }
            }
            // Called after the lock is released: sync takes the same Mutex, which is not
            // reentrant, so calling it inside would deadlock.
            if (state.value.session != null) sync()
        }

    suspend fun save(item: Item): Boolean = withContext(Dispatchers.IO) {
        if (state.value.accessStatus != "active") return@withContext false
        val session = state.value.session ?: return@withContext false
        // Read-only items are refused before anything is written.
        if (item.payload.optBoolean("readOnly")) {
            refresh(error = "Cet élément se modifie dans son agenda d’origine sur Windows.")
            return@withContext false
        }
        try {
            store.edit(session.user, item)
            refresh(status = "Enregistré sur cet appareil · envoi en cours")
            // The WorkManager job is a fallback for sending; the launched sync is not awaited, so
            // save returns at once.
            if (backgroundWork) enqueue(context)
            scope.launch { sync() }
            true
        } catch (error: Exception) {
            refresh(
                error = if (error.message == "STALE_EDITOR")
                    "Cet élément a changé pendant la saisie. Le formulaire est conservé ; rouvre la version à jour pour le modifier."
                else
                    "Enregistrement local impossible. La modification n’est pas enregistrée."
            )
            false
        }
    }

    suspend fun resolve(item: Item, keep: Boolean) = withContext(Dispatchers.IO) {
        // Throws unless access is active; with no session it returns null without touching the
        // store.
        check(state.value.accessStatus == "active")
        val session = state.value.session ?: return@withContext null
        store.resolve(session.user, item, keep)
        refresh()
        sync()
    }

    suspend fun sharedHistory(): List<JSONObject> = withContext(Dispatchers.IO) {
        // Yields an empty list when access is not active or no one is signed in, without calling
        // the server.
        if (state.value.accessStatus != "active") return@withContext emptyList()
        val session = state.value.session ?: return@withContext emptyList()
        api.call("GET", "/v1/history", session.token).getJSONArray("entries").let { entries ->
            (0 until entries.length()).map { entries.getJSONObject(it) }
        }
    }

    suspend fun undoShared(entry: JSONObject): Boolean = withContext(Dispatchers.IO) {
        if (state.value.accessStatus != "active") return@withContext false
        val session = state.value.session ?: return@withContext false
        val after = entry.getJSONObject("after")
        val id = after.getString("id")
        // Undo is refused if the server marks the entry as not undoable, or if the same item has a
        // local change still waiting to be sent.
        if (!entry.optBoolean("canUndo") || state.value.items.any { it.id == id && it.pending }) {
            refresh(error = "Cet élément a changé ou attend une synchronisation. Actualise son historique.")
            return@withContext false
        }
        val before = entry.optJSONObject("before")
        // With no "before", the change created the item, so undo deletes it, using the "after"
        // payload. Otherwise "before" is restored, deleted if it was deleted.
        val restored = Item(id, after.getString("entityType"), (before ?: after).getJSONObject("payload"), before == null || before.optBoolean("deleted"))
        if (restored.payload.optBoolean("readOnly")) {
            refresh(error = "Cet élément est en lecture seule.")
            return@withContext false
        }
        try {
            store.edit(session.user, restored, after.getLong("version"))
            refresh(status = "Action inverse enregistrée · synchronisation en cours")
            if (backgroundWork) enqueue(context)
            scope.launch { sync() }
            true
        } catch (e: Exception) {
            refresh(error = "Annulation non enregistrée. Les données sont conservées.")
            false
        }
    }

    /**
     * Returns true when no one is signed in or no pending change is left after the pass; false on
     * any failure or while access is not active.
     */
    suspend fun sync(): Boolean = withContext(Dispatchers.IO) {
        ready.await()
        mutex.withLock {
            // Returning from withContext inside withLock still releases the mutex.
            val session = state.value.session ?: return@withContext true
            state.value = state.value.copy(syncing = true, status = "Synchronisation…", error = null)
            var result: Boolean
            try {
                // While suspended, only the status endpoint is polled; pushing and pulling resume
                // once the server reports "active".
                if (state.value.accessStatus == "suspended") {
                    val status = api.call("GET", "/v1/auth/status", session.token)
                    check(status.getString("userId") == session.user)
                    if (status.getString("status") != "active") {
                        state.value = state.value.copy(syncing = false)
                        return@withContext false
                    }
                    updateAccess(session, "active")
                }
                var changedLocally = false
                val renewalKey = "session-renewed:${session.user}"
                // Renews once every 12 hours per user (12 × 60 × 60 000 = 43 200 000 ms). A
                // missing timestamp reads as 0, so the first pass always renews.
                if (System.currentTimeMillis() - prefs.getLong(renewalKey, 0) > 12 * 60 * 60_000) {
                    val renewed = api.call("POST", "/v1/auth/renew", session.token, "{}")
                    check(renewed.getString("userId") == session.user) { "Compte incohérent" }
                    prefs.edit().putLong(renewalKey, System.currentTimeMillis()).apply()
                }
                // At most 8 pending changes are sent per pass
                var pushes = 0
                while (pushes < 8) {
                    val pending = store.next(session.user) ?: break
                    try {
                        store.acknowledge(
                            session.user,
                            pending,
                            api.call("POST", "/v1/changes", session.token, pending.body)
                        )
                    } catch (error: ApiError) {
                        // Only a 409 with VERSION_CONFLICT is kept locally as a conflict; any
                        // other error ends the pass and is handled by the outer catch.
                        if (error.code != 409 || error.json.optString("error") != "VERSION_CONFLICT") throw error
                        store.conflict(session.user, pending, error.json)
                    }
                    changedLocally = true
                    pushes++
                }
                // Pages are requested from the store's current cursor until the server reports
                // hasMore false.
                do {
                    val page = api.call("GET", "/v1/changes?after=${store.cursor(session.user)}", session.token)
                    store.pull(session.user, page)
                    changedLocally = changedLocally || page.getJSONArray("changes").length() > 0
                    // Intermediate refresh so the UI shows progress and new items while more pages
                    // remain.
                    if (page.getBoolean("hasMore")) refresh(status = "Réception depuis le VPS…", syncing = true)
                } while (page.getBoolean("hasMore"))
                val count = store.count(session.user)
                val status = if (count == 0) "À jour sur le VPS" else "Modifications à synchroniser ou à vérifier"
                // The list is rebuilt from the store only when something was pushed or pulled;
                // otherwise only counters and status are copied.
                if (changedLocally) {
                    refresh(status = status, online = true, lastSyncedAt = System.currentTimeMillis())
                } else {
                    state.value = state.value.copy(pending = count, syncing = false, status = status, online = true, lastSyncedAt = System.currentTimeMillis())
                }
                // If the cap of 8 was hit and more changes wait, another pass is launched; it gets
                // the mutex after this one releases it.
                if (pushes >= 8 && store.next(session.user) != null) scope.launch { sync() }
                if (backgroundWork) scope.launch { maintenance.report(session, store, false) }
                result = count == 0
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a server failure.
                throw error
            } catch (error: Exception) {
                accessError(session, error)
                // If the error suspended or disconnected the device, updateAccess has already set
                // the state, so only the spinner is cleared.
                if (state.value.accessStatus != "active") {
                    state.value = state.value.copy(syncing = false)
                    return@withContext false
                }
                val message =
                    if (error is ApiError && error.code == 401) "Session expirée · reconnecte-toi"
                    else if (error is ApiError) friendly(error) else "VPS inaccessible · cache chiffré disponible"
                refresh(status = message, online = false)
                result = false
            }
            result
        }
    }

    // On the IO dispatcher: the watch blocks while it waits, and callers run on the main thread.
    suspend fun observeLive(): Unit = withContext(Dispatchers.IO) {
        ready.await()
        var failures = 0
        // Runs until the calling coroutine is cancelled.
        while (currentCoroutineContext().isActive) {
            val session = state.value.session
            if (session == null) {
                // Polls every 500 ms until someone signs in.
                delay(500)
                continue
            }
            val synchronized = sync()
            // Backs off only when sync failed offline. Waits are 1 s, 2 s, 4 s, 8 s, then 16 s
            // from the fifth failure on (1000 shl min(failures, 4)); a suspended device waits a
            // flat 3 s.
            if (!synchronized && !state.value.online) {
                val suspended = state.value.accessStatus == "suspended"
                val delayMillis = if (suspended) 3_000L else (1_000L shl minOf(failures++, 4))
                delay(delayMillis)
                continue
            }
            try {
                // Waits for the server from the current cursor; a wake flagged "maintenance"
                // triggers an immediate report, then the loop syncs again.
                val wake = api.watch(store.cursor(session.user), session.token)
                if (wake.optBoolean("maintenance")) maintenance.report(session, store, true)
                failures = 0
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                accessError(session, error)
                // A failed watch waits a flat 2 s and does not grow the offline backoff.
                failures = 0
                delay(2_000)
            }
        }
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                state.value.session?.let { session ->
                    if (store.count(session.user) > 0) {
                        refresh(error = "Synchronise ou règle les conflits avant de te déconnecter.")
                        return@let
                    }
                    try { api.call("DELETE", "/v1/auth/session", session.token) }
                    catch (error: ApiError) {
                        // A 401 means the server session is already gone, so logout goes on; other
                        // server errors stop it.
                        if (error.code != 401) {
                            refresh(error = friendly(error))
                            return@let
                        }
                    } catch (e: Exception) {
                        refresh(error = "Connexion nécessaire pour fermer la session sur le serveur.")
                        return@let
                    }
                    prefs.edit().remove("session").commit()
                    // Passing null clears items and count and tells Reminders there is no user.
                    refresh(session = null, status = "Connexion à LorraTro", online = false, lastSyncedAt = null)
                }
            }
        }
    }

    fun clearError() {
        state.value = state.value.copy(error = null)
    }
    /**
     * Yields null when nobody is signed in.
     */
    fun remote(item: Item) = state.value.session?.let { store.remote(it.user, item.id) }

    /**
     * Server errors show their own message, IO errors an unreachable-server text, all others a
     * generic text.
     */
    private fun friendly(error: Exception) = when (error) {
        is ApiError -> error.message ?: "Demande refusée"
        is IOException -> "Serveur inaccessible. Réessaie lorsque la connexion est disponible."
        else -> "L’opération n’a pas abouti. Les modifications locales sont conservées."
    }

    companion object {
        fun enqueue(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // One unique chain named "lorratro-send": APPEND_OR_REPLACE appends to pending work,
            // or starts fresh if the previous work failed or was cancelled; retries back off
            // exponentially from 30 s.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "lorratro-send",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                OneTimeWorkRequest.Builder(SyncWorker::class.java)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()
            )
        }
    }
}
