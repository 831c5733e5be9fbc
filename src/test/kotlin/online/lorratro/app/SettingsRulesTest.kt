/*
 * Checks account and device rules without the screens. ConnectionHealth reads a devices list at a
 * given instant. DeviceMaintenance limits how often it reports diagnostics. Repository reacts to
 * the account being suspended, resumed and disconnected. The last two tests run against the server
 * at Phone.vps.address: each registers a fresh account through email(), and uses Other to act on
 * that account from outside and read back what the phone sent.
 */
package online.lorratro.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @get:Rule
    val phone = Phone()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * A random UUID keeps each test's account apart from every other on the shared server.
     */
    private fun email() = "regle-${UUID.randomUUID()}@example.org"

    @Test
    fun connectionHealthReadsWindowsComputersAndTheirAge() {
        fun device(id: String, platform: String, at: String, status: String = "active") = JSONObject().put("id", id)
            .put("name", "PC $id").put("status", status).put("diagnosticAt", at).put("diagnostic", JSONObject().put("platform", platform)
                .put("connections", JSONArray().put(JSONObject().put("id", "g").put("provider", "google").put("label", "a@gmail.com").put("state", "reconnect"))))
        // The instant read against is 2 min 1 s after device 1's diagnostic and 3 min 1 s after
        // device 2's, while device 3 reported only a second before.
        val read = ConnectionHealth.read(JSONObject().put("devices", JSONArray().put(device("1", "windows", "2026-07-01T12:01:00Z"))
            .put(device("2", "windows", "2026-07-01T12:00:00Z", "suspended")).put(device("3", "android", "2026-07-01T12:03:00Z"))),
            Instant.parse("2026-07-01T12:03:01Z"))
        // Only windows computers come back, in input order; the android device is left out
        // although its diagnostic is the newest.
        assertEquals(listOf("1", "2"), read.map { it.deviceId })
        // Device 1, 121 s old, is fresh and device 2, 181 s old, is stale, so the staleness cut
        // lies between those two ages.
        assertEquals(listOf(false, true), read.map { it.stale })
        // Both computers carry a google connection in state reconnect, yet only device 1 needs
        // attention; device 2 differs from it by being suspended and stale.
        assertEquals(listOf(true, false), read.map { it.needsAttention })
    }

    @Test
    fun maintenanceReportsAtMostOnceAMinuteUnlessForced() {
        val email = email()
        val api = Api(Phone.vps.address)
        val account = api.call("POST", "/v1/auth/register", null, JSONObject().put("email", email).put("password", Phone.PASSWORD)
            .put("invitation", Phone.INVITATION).put("deviceName", "Téléphone").toString())
        val session = Session(account.getString("userId"), account.getString("accessToken"), email)
        val other = Other(email)
        val maintenance = DeviceMaintenance(context, api)
        val store = Store(context)
        // force is the only way past the once-a-minute gate; the clock is Robolectric's and moves
        // only through ShadowSystemClock.
        fun report(force: Boolean = false) = runBlocking { maintenance.report(session, store, force) }
        fun sentAt() = other.phone().optString("diagnosticAt")
        report()
        val first = sentAt()
        assertTrue(first.isNotEmpty())
        // 20 s later is still inside the minute, so the diagnosticAt held by the server must not
        // change.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        report()
        assertEquals(first, sentAt())
        // A diagnostics request made from another device does not lift the gate either.
        other.call("POST", "/v1/devices/${other.phone().getString("id")}/diagnostics", JSONObject())
        report()
        assertEquals(first, sentAt())
        report(force = true)
        assertNotEquals(first, sentAt())
        // The forced report also leaves no pending diagnosticRequestedAt on the device record.
        assertFalse(other.phone().has("diagnosticRequestedAt"))
        // 61 s after the forced report the minute has passed, so a plain report sends again;
        // second holds the forced report's time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        val second = sentAt()
        report()
        assertNotEquals(second, sentAt())
    }

    @Test
    fun repositoryFollowsAccessChangesAndKeepsTheCache() = runBlocking {
        val email = email()
        // Every start shares the acces.db store and the acces-session preferences, so a new
        // Repository finds what the previous one left behind.
        fun start() = Repository(context, Store(context, "acces.db"), Api(Phone.vps.address), "acces-session", backgroundWork = false)
        val repo = start()
        repo.authenticate(email, Phone.PASSWORD, Phone.INVITATION)
        val user = repo.state.value.session!!.user
        assertTrue(repo.save(SharedPreferences.item("categories", JSONObject().put("names", JSONArray(listOf("Maison"))))))
        assertTrue(repo.sync())
        val other = Other(email)
        other.act("suspend")
        // Suspension is learnt on sync: it returns false and the shown items are emptied, though
        // the store still keeps them, as the last line checks.
        assertFalse(repo.sync())
        assertEquals("suspended", repo.state.value.accessStatus)
        assertTrue(repo.state.value.items.isEmpty())
        // The next start of the app is still suspended, and saves nothing.
        val again = start()
        assertFalse(again.sync())
        assertEquals("suspended", again.state.value.accessStatus)
        assertFalse(again.save(SharedPreferences.item("categories", JSONObject())))
        other.act("resume")
        assertTrue(again.sync())
        assertEquals(1, again.state.value.items.size)
        // Disconnect, unlike suspend, ends the session itself, and a later start finds none
        // either.
        other.act("disconnect")
        assertFalse(again.sync())
        assertNull(again.state.value.session)
        assertNull(start().also { it.sync() }.state.value.session)
        // The cache outlives the lost session: the one saved item is still stored under the old
        // user id.
        assertEquals(1, Store(context, "acces.db").items(user).size)
    }
}
