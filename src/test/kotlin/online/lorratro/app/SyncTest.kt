/*
 * Runs Repository synchronisation end to end against the Phone rule's server. It covers changes
 * written by a second device, a conflict between an offline save and a server change, the
 * WorkManager job that sends waiting saves, session renewal and logout. The phone side is reached
 * through the application's repository. otherDevice and change play the other device by logging in
 * and posting task changes over plain HTTP.
 */
package online.lorratro.app

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import online.lorratro.phone.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Phone.SCREEN)
class SyncTest {
    @get:Rule
    val phone = Phone()

    private val app get() = ApplicationProvider.getApplicationContext<LorraTroApplication>()
    private val repo get() = app.repository

    /** Another device of the same account, by plain HTTP calls to the VPS. */
    private fun otherDevice(email: String): String = Api(Phone.vps.address).call("POST", "/v1/auth/login", null,
        JSONObject().put("email", email).put("password", Phone.PASSWORD).put("deviceName", "PC").toString()).getString("accessToken")

    /**
     * baseVersion is the version the change builds on: 0 creates the record and 1 edits its first
     * version, as the conflict test uses them.
     */
    private fun change(token: String, id: String, base: Long, title: String) = Api(Phone.vps.address).call("POST", "/v1/changes", token,
        JSONObject().put("operationId", UUID.randomUUID().toString()).put("baseVersion", base).put("entityId", id)
            .put("entityType", "task").put("deleted", false).put("payload", JSONObject().put("title", title)).toString())

    /**
     * A random id makes each task a new record.
     */
    private fun task(title: String) = Item(UUID.randomUUID().toString(), "task", JSONObject().put("title", title))

    @Test
    fun changeFromAnotherDeviceArrivesWithoutATap() {
        val other = otherDevice(phone.signUp())
        change(other, "t1", 0, "Appeler Léa")
        assertTrue(Screen.waitFor("Appeler Léa"))
    }

    @Test
    fun aChangeToARecordChangedElsewhereIsAConflict() {
        val other = otherDevice(phone.signUp())
        change(other, "t1", 0, "Appeler Léa")
        assertTrue(Screen.waitFor("Appeler Léa"))
        Phone.network.cut()
        // The phone's copy is at version 1 when the network is cut, so the local edit that follows
        // waits.
        val mine = repo.state.value.items.single { it.id == "t1" }
        runBlocking { repo.save(mine.copy(payload = JSONObject().put("title", "Appeler Léa ce soir"))) }
        // Posted on base 1 while the phone is offline, this takes the server past the version the
        // waiting edit was based on.
        change(other, "t1", 1, "Appeler Léa demain")
        Phone.network.restore(app)
        assertTrue(Screen.waitFor("Deux versions"))
        assertTrue(repo.state.value.items.single { it.id == "t1" }.conflict)
        // remote gives the server's copy of the record, here holding the other device's title.
        assertEquals("Appeler Léa demain", repo.remote(mine)!!.getJSONObject("payload").getString("title"))
    }

    @Test
    fun aSaveMadeOfflineIsSentBySyncWorkerOnceTheNetworkIsBack() {
        phone.signUp()
        Phone.network.cut()
        runBlocking { repo.save(task("Appeler Léa")) }
        // lorratro-send is the unique work the offline save is enqueued under.
        val send = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("lorratro-send").get().map { it.state } }
        Screen.settle(2.0)
        // Without network the job stays ENQUEUED, and it succeeds only after the network is
        // restored.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), send())
        Phone.network.restore(app)
        assertTrue(until { send() == listOf(WorkInfo.State.SUCCEEDED) })
    }

    @Test
    fun sessionIsRenewedWhenItsStampIsOlderThanTwelveHours() {
        phone.signUp()
        val prefs = app.getSharedPreferences("lorratro-session", Context.MODE_PRIVATE)
        val key = "session-renewed:" + repo.state.value.session!!.user
        // 13 × 60 × 60,000 = 46,800,000 ms, a stamp 13 hours old and so past the 12-hour mark.
        val old = System.currentTimeMillis() - 13 * 60 * 60_000L
        prefs.edit().putLong(key, old).commit()
        runBlocking { repo.sync() }
        // A stamp more than an hour newer than the old one shows that sync wrote a fresh one.
        assertTrue(prefs.getLong(key, 0) > old + 60 * 60_000L)
    }

    @Test
    fun logoutEndsLocallyWhenTheServerSessionIsAlreadyGone() {
        phone.signUp()
        // Deleting the session on the server first leaves logout with a token the server no longer
        // accepts; it must still clear the local session and the stored session key.
        Api(Phone.vps.address).call("DELETE", "/v1/auth/session", repo.state.value.session!!.token)
        runBlocking { repo.logout() }
        assertNull(repo.state.value.session)
        assertFalse(app.getSharedPreferences("lorratro-session", Context.MODE_PRIVATE).contains("session"))
    }
}
