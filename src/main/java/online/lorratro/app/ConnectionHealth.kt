package online.lorratro.app

import java.time.Instant
import org.json.JSONObject

object ConnectionHealth {
    fun read(response: JSONObject, now: Instant = Instant.now()): List<ProviderConnection> {
        val devices = response.optJSONArray("devices") ?: return emptyList()
        return (0 until devices.length()).flatMap { index ->
            val obj = devices.getJSONObject(index)
            val diag = obj.optJSONObject("diagnostic")
            val connections = diag?.optJSONArray("connections")
            // Devices not on windows, or without a connections array, add no entries.
            if (diag?.optString("platform") != "windows" || connections == null) return@flatMap emptyList()
            val collectedAt = runCatching { Instant.parse(obj.optString("diagnosticAt")) }.getOrNull()
            // A missing or unparseable diagnosticAt counts as stale, as does anything older than
            // 180 seconds: with now at 12:03:01, 12:00:00 is stale.
            val stale = collectedAt == null || collectedAt.isBefore(now.minusSeconds(180))
            (0 until connections.length()).map { i ->
                val c = connections.getJSONObject(i)
                // A missing required field throws and aborts the whole read.
                ProviderConnection(
                    id = c.getString("id"), provider = c.getString("provider"),
                    label = c.getString("label"), state = c.getString("state"),
                    deviceId = obj.getString("id"), deviceName = obj.getString("name"),
                    deviceStatus = obj.optString("status"), isStale = stale
                )
            }
        }
    }
}
