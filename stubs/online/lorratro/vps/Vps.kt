/*
 * STAND-IN of the account's sync server ("VPS"), which cannot be had here: a small working
 * replacement with only the calls the app makes (accounts and invitations, a token per device,
 * versioned records with conflicts, the change log with its cursor and pages, history with undo,
 * devices with suspend/resume/disconnect, diagnostics and maintenance requests, the bounded watch).
 * Kept in memory, listening on the loopback address only.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=online.lorratro.vps.VpsKt \
 *          -Dvps.port=8787 -Dvps.invitations=BIENVENUE
 */
package online.lorratro.vps

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves JSON over a loopback HTTP server, with handle routing each request by method and path
 * under one shared lock; the watch call takes that lock separately. Tokens map to devices and
 * devices to accounts, and each account keeps its records by entity id, a sequence number stamped
 * on each accepted change, a list of (after, before) pairs for history, and replies cached by
 * operationId so that a repeated operation gets its first reply back. A change is accepted only
 * when its baseVersion equals the stored version, which is 0 for a new entity; otherwise the reply
 * is a 409 carrying the current record. Watch waits on the lock until one of these happens: the
 * account sequence passes the given cursor, a maintenance request is pending, the device is no
 * longer active, or watchMillis runs out. Accepted changes, diagnostics calls and status actions
 * call notifyAll so that a waiting watch rechecks. A Refusal becomes its own code and body, and
 * any other exception becomes a 400.
 */
class Vps(
    private val invitations: Set<String>,
    port: Int = 0,
    private val watchMillis: Long = 20_000,
    private val pageSize: Int = 100,
) {
    class Refusal(val code: Int, val body: JSONObject) : Exception()

    private class Account(val id: String, val email: String, val salt: ByteArray, val hash: ByteArray) {
        var sequence = 0L
        val records = linkedMapOf<String, JSONObject>()
        val history = mutableListOf<Pair<JSONObject, JSONObject?>>()
        val operations = mutableMapOf<String, JSONObject>()
    }

    private class Device(val id: String, val account: Account, val name: String) {
        var status = "active"
        val connectedAt: String = Instant.now().toString()
        var lastSeenAt: String? = null
        var diagnostic: JSONObject? = null
        var diagnosticAt: String? = null
        var diagnosticRequestedAt: String? = null
        var requestId: String? = null
        val reconnects = mutableListOf<String>()
    }

    private val lock = Object()
    private val accounts = mutableMapOf<String, Account>()
    private val devices = linkedMapOf<String, Device>()
    private val tokens = mutableMapOf<String, Device>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (code, body) = try {
            val text = exchange.requestBody.bufferedReader().readText()
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to handle(exchange.requestMethod, exchange.requestURI.rawPath, query(exchange.requestURI.rawQuery), token, JSONObject(text.ifBlank { "{}" }))
        } catch (refusal: Refusal) {
            refusal.code to refusal.body
        } catch (error: Exception) {
            400 to JSONObject().put("error", "BAD_REQUEST").put("message", "Requête invalide.")
        }
        println("VPS: ${exchange.requestMethod} ${exchange.requestURI} -> $code")
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?) = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun refuse(code: Int, error: String, message: String): Nothing =
        throw Refusal(code, JSONObject().put("error", error).put("message", message))

    fun handle(method: String, path: String, query: Map<String, String>, token: String?, body: JSONObject): JSONObject {
        if (method == "GET" && path == "/v1/watch") return watch(token, query["after"]?.toLong() ?: 0)
        synchronized(lock) {
            when ("$method $path") {
                "POST /v1/auth/register" -> return register(body)
                "POST /v1/auth/login" -> return login(body)
                "GET /v1/auth/status" -> device(token, allowSuspended = true).let {
                    return JSONObject().put("userId", it.account.id).put("status", it.status)
                }
            }
            val device = device(token)
            val account = device.account
            val parts = path.split('/')
            return when {
                method == "POST" && path == "/v1/auth/renew" -> JSONObject().put("userId", account.id)
                method == "DELETE" && path == "/v1/auth/session" -> {
                    tokens.remove(token)
                    JSONObject()
                }
                method == "POST" && path == "/v1/changes" -> change(account, body)
                method == "GET" && path == "/v1/changes" -> changes(account, query["after"]?.toLong() ?: 0)
                method == "GET" && path == "/v1/history" -> history(account)
                method == "GET" && path == "/v1/devices" -> JSONObject().put("devices", JSONArray(
                    devices.values.filter { it.account == account && it.status != "disconnected" }.map { describe(it, it == device) }
                ))
                method == "GET" && path == "/v1/maintenance" -> JSONObject().put("requestId", device.requestId ?: JSONObject.NULL)
                method == "POST" && path == "/v1/diagnostics" -> {
                    device.diagnostic = body
                    device.diagnosticAt = Instant.now().toString()
                    if (device.requestId != null && body.optString("requestId") == device.requestId) {
                        device.requestId = null
                        device.diagnosticRequestedAt = null
                    }
                    lock.notifyAll()
                    JSONObject().put("diagnosticAt", device.diagnosticAt)
                }
                method == "POST" && parts.size == 5 && parts[2] == "devices" -> {
                    val target = devices[parts[3]]?.takeIf { it.account == account && it.status != "disconnected" }
                        ?: refuse(404, "NOT_FOUND", "Appareil inconnu.")
                    deviceAction(device, target, parts[4], body)
                }
                else -> refuse(404, "NOT_FOUND", "Appel inconnu du VPS.")
            }
        }
    }

    private fun hash(salt: ByteArray, password: String) =
        MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(password.toByteArray())

    private fun register(body: JSONObject): JSONObject {
        val email = body.getString("email").trim().lowercase()
        val password = body.getString("password")
        if ('@' !in email) refuse(400, "INVALID_EMAIL", "Adresse de courriel invalide.")
        if (body.optString("invitation").trim() !in invitations) refuse(403, "INVITATION_UNKNOWN", "Code d’invitation inconnu.")
        if (password.length < 10) refuse(400, "PASSWORD_TOO_SHORT", "Le mot de passe doit compter au moins 10 caractères.")
        if (email in accounts) refuse(409, "EMAIL_TAKEN", "Cette adresse a déjà un compte. Connecte-toi.")
        val salt = ByteArray(16).also(random::nextBytes)
        val account = Account(UUID.randomUUID().toString(), email, salt, hash(salt, password))
        accounts[email] = account
        return connect(account, body)
    }

    private fun login(body: JSONObject): JSONObject {
        val account = accounts[body.getString("email").trim().lowercase()]
        if (account == null || !MessageDigest.isEqual(account.hash, hash(account.salt, body.getString("password"))))
            refuse(401, "INVALID_CREDENTIALS", "Courriel ou mot de passe incorrect.")
        return connect(account, body)
    }

    private fun connect(account: Account, body: JSONObject): JSONObject {
        val device = Device(UUID.randomUUID().toString(), account, body.optString("deviceName").ifBlank { "Appareil" })
        devices[device.id] = device
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        tokens[token] = device
        return JSONObject().put("userId", account.id).put("accessToken", token)
    }

    private fun device(token: String?, allowSuspended: Boolean = false): Device {
        val device = tokens[token]?.takeIf { it.status != "disconnected" }
            ?: refuse(401, "UNAUTHORIZED", "Session expirée ou appareil déconnecté. Reconnecte-toi.")
        device.lastSeenAt = Instant.now().toString()
        if (device.status == "suspended" && !allowSuspended) refuse(423, "DEVICE_SUSPENDED", "Appareil suspendu.")
        return device
    }

    private fun change(account: Account, body: JSONObject): JSONObject {
        val operation = body.getString("operationId")
        account.operations[operation]?.let { return it }
        val id = body.getString("entityId")
        val current = account.records[id]
        if (body.getLong("baseVersion") != (current?.getLong("version") ?: 0L)) {
            throw Refusal(409, JSONObject().put("error", "VERSION_CONFLICT").put("current", current ?: JSONObject.NULL)
                .put("message", "Cet élément a changé sur un autre appareil."))
        }
        val record = JSONObject()
            .put("id", id)
            .put("entityType", body.getString("entityType"))
            .put("payload", body.getJSONObject("payload"))
            .put("deleted", body.optBoolean("deleted"))
            .put("version", (current?.getLong("version") ?: 0L) + 1)
            .put("sequence", ++account.sequence)
        account.records.remove(id)
        account.records[id] = record
        account.history += record to current
        lock.notifyAll()
        return JSONObject().put("operationId", operation).put("record", record).also { account.operations[operation] = it }
    }

    private fun changes(account: Account, after: Long): JSONObject {
        val newer = account.records.values.filter { it.getLong("sequence") > after }.sortedBy { it.getLong("sequence") }
        val page = newer.take(pageSize)
        return JSONObject()
            .put("changes", JSONArray(page))
            .put("cursor", page.lastOrNull()?.getLong("sequence") ?: after)
            .put("hasMore", newer.size > page.size)
    }

    private fun history(account: Account) = JSONObject().put("entries", JSONArray(
        account.history.asReversed().take(50).map { (after, before) ->
            JSONObject().put("after", after).put("before", before ?: JSONObject.NULL)
                .put("canUndo", account.records[after.getString("id")]?.getLong("version") == after.getLong("version"))
        }
    ))

    private fun describe(device: Device, current: Boolean) = JSONObject()
        .put("id", device.id)
        .put("name", device.name)
        .put("current", current)
        .put("status", device.status)
        .put("connectedAt", device.connectedAt)
        .put("lastSeenAt", device.lastSeenAt ?: JSONObject.NULL)
        .apply {
            device.diagnostic?.let { put("diagnostic", it).put("diagnosticAt", device.diagnosticAt) }
            device.diagnosticRequestedAt?.let { put("diagnosticRequestedAt", it) }
        }

    private fun deviceAction(caller: Device, target: Device, verb: String, body: JSONObject): JSONObject = when (verb) {
        "actions" -> {
            target.status = when (body.optString("action")) {
                "suspend" -> "suspended"
                "resume" -> "active"
                "disconnect" -> "disconnected"
                else -> refuse(400, "UNKNOWN_ACTION", "Action inconnue.")
            }
            if (target.status == "disconnected") tokens.values.removeAll { it == target }
            lock.notifyAll()
            JSONObject().put("status", target.status).put("current", target == caller)
        }
        "diagnostics" -> {
            target.requestId = UUID.randomUUID().toString()
            target.diagnosticRequestedAt = Instant.now().toString()
            lock.notifyAll()
            JSONObject().put("requestId", target.requestId)
        }
        "reconnect" -> {
            target.reconnects += body.getString("accountId")
            JSONObject().put("message", "Demande envoyée à ${target.name}. La connexion sera relancée à son prochain contact.")
        }
        else -> refuse(404, "NOT_FOUND", "Appel inconnu du VPS.")
    }

    private fun watch(token: String?, after: Long): JSONObject {
        val end = System.currentTimeMillis() + watchMillis
        synchronized(lock) {
            val device = device(token)
            while (true) {
                val maintenance = device.requestId != null
                if (maintenance || device.account.sequence > after || device.status != "active") {
                    return JSONObject().put("maintenance", maintenance)
                }
                val left = end - System.currentTimeMillis()
                if (left <= 0) return JSONObject().put("maintenance", false)
                lock.wait(left)
            }
        }
    }
}

fun main() {
    val vps = Vps(
        System.getProperty("vps.invitations", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
        System.getProperty("vps.port", "8787").toInt(),
    )
    println("VPS stand-in: ${vps.address}")
    Thread.currentThread().join()
}
