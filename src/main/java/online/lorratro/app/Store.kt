/*
 * Keeps an owner-scoped local copy of synced records and a queue of outgoing edits in SQLite, with
 * every stored body sealed by Vault and bound to its owner and slot. Local changes enter through
 * edit, which queues an intent and a frozen request carrying an operation id and the base version
 * it expects. next hands out the oldest sendable operation, and acknowledge or conflict settle it
 * from the server's reply. pull applies pages of server changes and advances a per-owner cursor,
 * while items overlays queued intents on stored records. Public methods are synchronized on the
 * Store, and multi-step writes run inside one transaction.
 */
package online.lorratro.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.LruCache
import java.util.UUID
import org.json.JSONObject

class Store(context: Context, name: String = "lorratro-v1.db") :
    SQLiteOpenHelper(context, name, null, 1) {
    private val vault = Vault()

    // Decrypted bodies keyed by "owner:context", remembered together with the ciphertext they came from.
    private val decoded = object : LruCache<String, Pair<String, String>>(8 * 1024 * 1024) {
        // The size is the total character count times two, so the 8 MiB budget is measured in
        // UTF-16 bytes; for example, a 20-character key, 100-character ciphertext and 80-character
        // plaintext count as 400.
        override fun sizeOf(key: String, value: Pair<String, String>) =
            (key.length + value.first.length + value.second.length) * 2
    }

    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        // FULL synchronous mode makes SQLite sync to disk at each commit, so an acknowledged
        // outbox change survives a crash.
        db.execSQL("PRAGMA synchronous=FULL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        // body holds the sealed server JSON, and the version column is kept in the clear so
        // versions can be compared without decrypting.
        db.execSQL("CREATE TABLE records(owner TEXT,id TEXT,version INTEGER,body TEXT,PRIMARY KEY(owner,id))")
        // A null request means the operation has not been frozen with a base version yet, and a
        // non-null conflict marks the operation as rejected.
        db.execSQL("CREATE TABLE outbox(seq INTEGER PRIMARY KEY AUTOINCREMENT,owner TEXT,id TEXT,op TEXT UNIQUE,intent TEXT,request TEXT,conflict TEXT)")
        db.execSQL("CREATE INDEX pending_owner ON outbox(owner,seq)")
        // Holds one pull cursor per owner, and a missing row is read as 0.
        db.execSQL("CREATE TABLE cursors(owner TEXT PRIMARY KEY,value INTEGER)")
    }

    /**
     * Any version change throws instead of dropping tables, so existing data is left in place.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int): Nothing =
        throw IllegalStateException("Migration requise ; aucune donnée effacée")

    // The owner and context are bound to the ciphertext so a value cannot be moved to another slot.
    private fun sealed(owner: String, context: String, json: JSONObject): String =
        vault.seal(json.toString(), "$owner:$context")

    private fun opened(owner: String, context: String, value: String): JSONObject {
        val key = "$owner:$context"
        val cached = decoded[key]
        // The cache is reused only when the stored ciphertext is identical, so a row rewritten
        // with new ciphertext is decrypted again and its cache entry replaced.
        val raw = if (cached == null || cached.first != value)
            vault.open(value, key).also {
                decoded.put(key, Pair(value, it))
            }
        else cached.second
        return JSONObject(raw)
    }

    @Synchronized
    override fun close() {
        // Clears decrypted plaintext from memory along with the database handle.
        decoded.evictAll()
        super.close()
    }

    /**
     * The block commits only if it returns normally, and an exception rolls everything back;
     * nested calls such as edit inside alarmAction join the outer transaction.
     */
    private fun transaction(block: (SQLiteDatabase) -> Unit) = with(writableDatabase) {
        beginTransaction(); try {
            block(this); setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    @Synchronized
    fun edit(owner: String, item: Item, expectedVersion: Long? = null) {
        // item.revision is what the editor last saw, either a queued op id or a record version
        // string; if the newest value differs, the edit is refused with STALE_EDITOR. The check is
        // skipped when expectedVersion is given or revision is null.
        if (expectedVersion == null && item.revision != null && revision(
                owner,
                item.id
            ) != item.revision
        ) throw IllegalStateException("STALE_EDITOR")
        // The intent keeps only the entity data, and the operation id and base version are added
        // when it is frozen into a request.
        val op = UUID.randomUUID().toString(); val intent = JSONObject()
            .put("entityId", item.id)
            .put("entityType", item.kind)
            .put("deleted", item.deleted)
            .put("payload", item.payload); transaction { db ->
            // Each queued operation for this entity builds on the version expected after the previous one.
            var base =
                remote(owner, item.id)?.getLong("version") ?: 0L; db.rawQuery(
                "SELECT op,intent,request FROM outbox WHERE owner=? AND id=? ORDER BY seq",
                arrayOf(owner, item.id)
            ).use {
                // Unfrozen queued rows are frozen here with the running base and written back. For
                // example, with a record at version 5, queued A frozen at base 5 and unfrozen B, B
                // is given base 6 and the new operation base 7.
                while (it.moveToNext()) {
                    val currentOp = it.getString(0); val current = if (!it.isNull(2)) opened(
                        owner,
                        "request:$currentOp",
                        it.getString(2)
                    ) else opened(owner, "intent:$currentOp", it.getString(1)).put(
                        "operationId",
                        currentOp
                    ).put("baseVersion", base).also { upgraded ->
                        db.execSQL(
                            "UPDATE outbox SET request=? WHERE owner=? AND op=?",
                            arrayOf(sealed(owner, "request:$currentOp", upgraded), owner, currentOp)
                        )
                    }
                    base = current.getLong("baseVersion") + 1
                }
            }; val frozen = sealed(
                owner, "request:$op",
                JSONObject(intent.toString()).put("operationId", op)
                    .put("baseVersion", expectedVersion ?: base)
            ); db.execSQL(
                "INSERT INTO outbox(owner,id,op,intent,request) VALUES(?,?,?,?,?)",
                arrayOf(owner, item.id, op, sealed(owner, "intent:$op", intent), frozen)
            )
        }
    }

    // Latest queued operation id, or the stored record version when nothing is queued.
    private fun revision(owner: String, id: String): String? {
        // A queued operation id takes precedence over the record version, so any newer local edit
        // changes the revision an editor must match.
        readableDatabase.rawQuery(
            "SELECT op FROM outbox WHERE owner=? AND id=? ORDER BY seq DESC LIMIT 1",
            arrayOf(owner, id)
        ).use { if (it.moveToFirst()) return it.getString(0) }
        return readableDatabase.rawQuery(
            "SELECT version FROM records WHERE owner=? AND id=?",
            arrayOf(owner, id)
        ).use { if (it.moveToFirst()) it.getLong(0).toString() else null }
    }

    @Synchronized
    fun alarmAction(owner: String, command: Item, updated: Item?) = transaction {
        // Both edits share the outer transaction, so the command and the updated item are queued
        // together or not at all.
        edit(owner, command); updated?.let { edit(owner, it) }
    }

    @Synchronized
    fun items(owner: String): List<Item> {
        // Stored records are loaded first, then outbox rows overwrite entries by id, so the latest
        // queued intent is what callers see.
        val result = linkedMapOf<String, Item>(); readableDatabase.rawQuery(
            "SELECT id,body FROM records WHERE owner=?",
            arrayOf(owner)
        ).use {
            while (it.moveToNext()) {
                val body = opened(owner, "record:${it.getString(0)}", it.getString(1)); result[
                    body.getString("id")] = Item(
                    body.getString("id"),
                    body.getString("entityType"),
                    body.getJSONObject("payload"),
                    body.getBoolean("deleted"),
                    revision = body.getLong("version").toString(),
                    sequence = body.optLong("sequence")
                )
            }
        }; val conflicts = mutableSetOf<String>(); readableDatabase.rawQuery(
            "SELECT id,op,intent,conflict FROM outbox WHERE owner=? ORDER BY seq",
            arrayOf(owner)
        ).use {
            while (it.moveToNext()) {
                // Rows are read in seq order, so once an id has a conflicting row, that row and
                // every later row for the same id are flagged; the last row decides the item
                // shown.
                if (!it.isNull(3)) conflicts += it.getString(0); val intent = opened(
                    owner,
                    "intent:${it.getString(1)}",
                    it.getString(2)
                ); result[it.getString(0)] = Item(
                it.getString(0),
                intent.getString("entityType"),
                intent.getJSONObject("payload"),
                intent.optBoolean("deleted"),
                pending = true,
                conflict = it.getString(0) in conflicts,
                revision = it.getString(1)
            )
            }
        }; return result.values.toList()
    }

    @Synchronized
    fun count(owner: String) =
        readableDatabase.rawQuery("SELECT count(*) FROM outbox WHERE owner=?", arrayOf(owner))
            .use { it.moveToFirst(); it.getInt(0) }

    @Synchronized
    fun remote(owner: String, id: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT body FROM records WHERE owner=? AND id=?",
        arrayOf(owner, id)
    ).use { if (it.moveToFirst()) opened(owner, "record:$id", it.getString(0)) else null }

    /**
     * Returns 0 when the owner has never pulled.
     */
    @Synchronized
    fun cursor(owner: String): Long = readableDatabase.rawQuery(
        "SELECT value FROM cursors WHERE owner=?",
        arrayOf(owner)
    ).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    @Synchronized
    fun next(owner: String): Pending? {
        // A transaction is used because freezing a request writes back to the outbox.
        var pending: Pending? = null; transaction { db ->
            // Oldest operation of an entity that has no conflicting operation.
            db.rawQuery(
                "SELECT id,op,intent,request FROM outbox WHERE owner=? AND conflict IS NULL AND id NOT IN (SELECT id FROM outbox WHERE owner=? AND conflict IS NOT NULL) ORDER BY seq LIMIT 1",
                arrayOf(owner, owner)
            ).use { head ->
                if (head.moveToFirst()) {
                    // An already frozen request is reused unchanged, so a retry sends the same
                    // operation id and base version.
                    val id = head.getString(0); val op = head.getString(1); val request =
                        if (!head.isNull(3)) opened(owner, "request:$op", head.getString(3)) else {
                            // An unfrozen head takes the stored record version as its base, or 0
                            // when there is no record.
                            val base = db.rawQuery(
                                "SELECT version FROM records WHERE owner=? AND id=?",
                                arrayOf(owner, id)
                            )
                                .use { if (it.moveToFirst()) it.getLong(0) else 0L }; opened(
                                owner,
                                "intent:$op",
                                head.getString(2)
                            ).put("operationId", op).put("baseVersion", base).also {
                                    // Persisting the frozen request keeps the base version fixed
                                    // across later calls.
                                    db.execSQL(
                                        "UPDATE outbox SET request=? WHERE op=?",
                                        arrayOf(sealed(owner, "request:$op", it), op)
                                    )
                                }
                        }; pending = Pending(op, id, request.toString())
                }
            }
        }; return pending
    }

    // Stores the record only when it is newer than the one already kept.
    private fun applyRecord(db: SQLiteDatabase, owner: String, record: JSONObject) {
        // A missing row counts as version 0, so equal or older incoming versions are ignored; for
        // example, stored 4 skips an incoming 4 and replaces on 5.
        val id = record.getString("id");
        val version = record.getLong("version")
        val old = db.rawQuery(
            "SELECT version FROM records WHERE owner=? AND id=?",
            arrayOf(owner, id)
        )
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        if (version > old) db.execSQL(
            "INSERT OR REPLACE INTO records(owner,id,version,body) VALUES(?,?,?,?)",
            arrayOf(owner, id, version, sealed(owner, "record:$id", record))
        )
    }

    @Synchronized
    fun acknowledge(owner: String, pending: Pending, response: JSONObject) = transaction { db ->
        check(response.getString("operationId") == pending.operationId && response.getJSONObject(
            "record"
        ).getString("id") == pending.entityId)
        applyRecord(db, owner, response.getJSONObject("record"))
        // Removing the operation lets next move on to the following queued operation.
        db.execSQL("DELETE FROM outbox WHERE owner=? AND op=?", arrayOf(owner, pending.operationId))
    }

    @Synchronized
    fun conflict(owner: String, pending: Pending, response: JSONObject) = transaction { db ->
        response.optJSONObject("current")?.let { applyRecord(db, owner, it) }; db.execSQL(
            "UPDATE outbox SET conflict=? WHERE owner=? AND op=?",
            arrayOf(sealed(owner, "conflict:${pending.operationId}", response), owner, pending.operationId)
        )
    }

    @Synchronized
    fun pull(owner: String, page: JSONObject) {
        // A cursor that moves backwards throws SERVER_RESTORED, and an empty page with an
        // unchanged cursor returns without opening a transaction.
        val changes = page.getJSONArray("changes"); val current = cursor(owner); val next =
            page.getLong("cursor"); if (next < current) throw IllegalStateException("SERVER_RESTORED"); if (changes.length() == 0 && next == current) return; transaction { db ->
            for (index in 0 until changes.length()) applyRecord(
                db,
                owner,
                changes.getJSONObject(index)
            ); if (next != current) db.execSQL(
                "INSERT OR REPLACE INTO cursors(owner,value) VALUES(?,?)",
                arrayOf(owner, next)
            )
        }
    }

    @Synchronized
    fun resolve(owner: String, item: Item, keepLocal: Boolean) = transaction { db ->
        db.execSQL("DELETE FROM outbox WHERE owner=? AND id=?", arrayOf(owner, item.id)); if (keepLocal) edit(
            owner,
            item.copy(revision = null)
        )
    }
}
