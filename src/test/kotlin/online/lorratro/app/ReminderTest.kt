/*
 * Runs the reminders through the whole app. signUp (from the Phone rule) is used by every test,
 * and it also sets soon three seconds ahead. Items reach the app either through
 * app.repository.save or as changes posted by Other. ring waits for the app's REMINDER_WAKE alarm
 * in Robolectric's alarm manager and fires it. Results are then read from
 * Reminders.get(app).active, the notification manager, the screen and Other's view of the server.
 * The @Before grants the permissions and exact alarms, and the @After waits for the sync queue to
 * empty before the process ends.
 */
package online.lorratro.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.runBlocking
import online.lorratro.phone.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

// The reminders' jobs, through the app against the VPS stand-in; the phone's alarm manager and
// notifications are Robolectric's.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReminderTest {
    @get:Rule
    val phone = Phone()

    /**
     * These getters are read again on every use, so they always follow the current application and
     * its system services.
     */
    private val app get() = ApplicationProvider.getApplicationContext<LorraTroApplication>()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Ids of the reminders that are ringing now.
     */
    private val ringing get() = Reminders.get(app).active.value.map { it.id }
    /**
     * Set by signUp; reading it before signUp throws.
     */
    private lateinit var soon: Instant

    @Before
    fun allowed() {
        // With both permissions and exact alarms allowed, reminders start enabled; the permission
        // test takes them away one at a time.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.USE_FULL_SCREEN_INTENT")
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    // The last changes reach the VPS before the process ends: a sync still under way would bind
    // Reminders to this test's app again during the next one.
    @After
    fun sent() {
        // Waits for no pending change and no sync running, up to until's default 10 s.
        until { app.repository.state.value.let { it.pending == 0 && !it.syncing } }
    }

    /** A new account on the phone, and another device of it; reminders come due a few seconds later. */
    private fun signUp() = Other(phone.signUp()).also { soon = Instant.now().plusSeconds(3).truncatedTo(ChronoUnit.MILLIS) }

    /** The app's wake-up alarm, when one is set. */
    private fun wake() = alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.action == "online.lorratro.app.REMINDER_WAKE" }

    /** The phone fires the app's alarm at its time. */
    private fun ring() {
        // Waits until the alarm's trigger time plus 0.2 s, or only 0.2 s when that time has
        // passed, then looks the alarm up again before firing it.
        Screen.settle(maxOf(0L, wake()!!.triggerAtTime - System.currentTimeMillis()) / 1000.0 + 0.2)
        alarms.fireAlarm(wake()!!)
        // Gives the app a second to handle the wake-up.
        Screen.settle(1.0)
    }

    /**
     * runBlocking makes the test wait until the repository's save has returned.
     */
    private fun save(id: String, kind: String, payload: JSONObject) = runBlocking { app.repository.save(Item(id, kind, payload)) }
    private fun task(title: String, at: Instant = soon, space: String = "pro") = JSONObject().put("title", title).put("reminderAt", at.toString()).put("space", space)
    private fun item(id: String) = app.repository.state.value.items.first { it.id == id }
    /**
     * A fresh operationId and baseVersion 0 make each post a new change to the entity id.
     */
    private fun post(other: Other, id: String, kind: String, payload: JSONObject) = other.call("POST", "/v1/changes", JSONObject()
        .put("operationId", UUID.randomUUID().toString()).put("baseVersion", 0).put("entityId", id).put("entityType", kind).put("deleted", false).put("payload", payload))

    @Test
    fun reminderTimeSetsTheExactAlarmAndChangesMoveOrCancelIt() {
        val other = signUp()
        // A reminder already past when the account arrives does not ring.
        post(other, "old", "task", task("Ancien", Instant.now().minusSeconds(600)))
        // Whole minutes, because the editor takes only hours and minutes.
        val at = ZonedDateTime.now().plusMinutes(10).truncatedTo(ChronoUnit.MINUTES)
        Screen.click("+")
        Screen.type("Titre", "Appeler Léa")
        Screen.tick("Date du rappel")
        // For example 05.08.30 for 5 August 2030.
        Screen.type("Date", at.format(DateTimeFormatter.ofPattern("dd.MM.uu")))
        Screen.type("Heure", at.format(DateTimeFormatter.ofPattern("HH:mm")))
        Screen.click("Enregistrer")
        // Both the alarm at the typed time and the listing of "Ancien" must be seen, so the old
        // task arrived without being scheduled.
        assertTrue(until { wake()?.triggerAtTime == at.toInstant().toEpochMilli() && "Ancien" in Screen.texts().flatten() })
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, wake()!!.windowLengthMs)
        // Nothing rings, which shows that the past "Ancien" reminder was not fired.
        assertTrue(ringing.isEmpty())
        val id = app.repository.state.value.items.first { it.payload.optString("title") == "Appeler Léa" }.id
        // Copies the payload through its text so the put does not change the object held in the
        // repository state.
        save(id, "task", JSONObject(item(id).payload.toString()).put("reminderAt", at.plusMinutes(5).toInstant().toString()))
        assertTrue(until { wake()?.triggerAtTime == at.plusMinutes(5).toInstant().toEpochMilli() })
        // Waits for the sync to finish before ticking, so the completion is not made while a sync
        // is under way.
        sent()
        Screen.tick("Appeler Léa")
        // A completed task gives up its alarm.
        assertTrue(until { wake() == null })
        save("rdv", "event", JSONObject().put("title", "Dentiste").put("startAt", at.plusHours(1).toInstant().toString())
            .put("endAt", at.plusHours(2).toInstant().toString()).put("reminderAt", at.plusMinutes(45).toInstant().toString()))
        assertTrue(until { wake()?.triggerAtTime == at.plusMinutes(45).toInstant().toEpochMilli() })
        // Saving the same payload marked deleted must cancel the event's alarm.
        runBlocking { app.repository.save(Item("rdv", "event", item("rdv").payload, deleted = true)) }
        assertTrue(until { wake() == null })
    }

    @Test
    fun alarmRingsWithAFullScreenNotificationTheBellAndTheHeaderButton() {
        signUp()
        save("loyer", "task", task("Payer le loyer"))
        ring()
        assertTrue(Screen.waitFor("🔔 1 rappel(s) · arrêter ou reporter"))
        assertTrue(Screen.shows("Sonnerie en cours"))
        val notification = notifications.allNotifications.single()
        assertEquals("Payer le loyer", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        // The full-screen intent opens ReminderActivity.
        assertEquals(ReminderActivity::class.java.name, shadowOf(notification.fullScreenIntent).savedIntent.component!!.className)
        Screen.click("🔔 1 rappel(s) · arrêter ou reporter")
        assertTrue(Screen.waitFor("Rappels en cours"))
        assertEquals("Arrêter", notification.actions.single().title)
        // Sending the notification's only action, Arrêter, must stop the ringing, remove the
        // notification and close the screen.
        notification.actions.single().actionIntent.send()
        assertTrue(until { ringing.isEmpty() && notifications.allNotifications.isEmpty() && !Screen.shows("Rappels en cours") })
    }

    @Test
    fun reminderScreenCompletesSnoozesClearsAndOpensTheApp() {
        val other = signUp()
        // readOnly is set by the other device, so this task cannot be completed here.
        post(other, "lu", "task", task("Lire le rapport").put("readOnly", true))
        save("loyer", "task", task("Payer le loyer"))
        save("rdv", "event", task("Dentiste").put("startAt", soon.plusSeconds(900).toString()).put("endAt", soon.plusSeconds(3600).toString()))
        // Waits until all three items have reached the repository state before ringing.
        assertTrue(until { app.repository.state.value.items.size == 3 })
        ring()
        Screen.click("🔔 3 rappel(s) · arrêter ou reporter")
        assertTrue(Screen.waitFor("Rappels en cours"))
        // Only the task that can be changed here gets "Terminer".
        assertNull(Screen.find("Terminer", 1))
        // The single Terminer belongs to "loyer", the only task that is neither read-only nor an
        // event.
        Screen.click("Terminer")
        assertTrue(until { item("loyer").payload.optBoolean("completed") && ringing.size == 2 })
        Screen.click("15 min")
        assertTrue(until { ringing.size == 1 })
        // The snooze sets the wake-up alarm between 14 and 15 minutes ahead.
        assertTrue(wake()!!.triggerAtTime - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)
        Screen.click("Statistiques et réglages")
        // The app's own screen is shown, with its last text group holding the search field.
        assertTrue(until { !Screen.shows("Rappels en cours") && Screen.texts().last().contains("Rechercher un rappel") })
        Screen.click("🔔 1 rappel(s) · arrêter ou reporter")
        Screen.click("Effacer")
        assertTrue(until { ringing.isEmpty() && !Screen.shows("Rappels en cours") })
    }

    @Test
    fun stopOnAnotherDeviceStopsItHereAndLeavesTheWaitingDot() {
        val other = signUp()
        save("loyer", "task", task("Payer le loyer"))
        save("plantes", "task", task("Arroser"))
        ring()
        assertTrue(until { ringing.size == 2 })
        // The stop names the occurrence at soon for "loyer", the occurrence now ringing.
        post(other, "stop", "alarm", JSONObject().put("targetId", "loyer").put("occurrenceAt", soon.toString())
            .put("forAt", soon.toString()).put("action", "stop").put("issuedAt", Instant.now().toString()))
        // Only "plantes" keeps ringing, and the stopped one stays listed as waiting with its sound
        // off.
        assertTrue(until { ringing == listOf("plantes") && Screen.shows("En attente · son arrêté") })
        // A snooze here reaches the other devices.
        runBlocking { Reminders.get(app).action("plantes", soon.toEpochMilli(), "snooze", 5) }
        assertTrue(until {
            // The snooze is found by its targetId in the raw text of Other's change list.
            other.call("GET", "/v1/changes?after=0").getJSONArray("changes").toString().contains("\"targetId\":\"plantes\"")
        })
    }

    @Test
    fun runningVacationHoldsProRemindersUntilItEnds() {
        signUp()
        // The vacation ends 3 s after soon, so the pro reminder is held at the first ring.
        save("vacances", "vacation", JSONObject().put("title", "Congés").put("enabled", true)
            .put("startAt", soon.minusSeconds(3600).toString()).put("endAt", soon.plusSeconds(3).toString()))
        save("pro", "task", task("Réunion"))
        save("perso", "task", task("Appeler maman", space = "personal"))
        ring()
        // At the first ring only the personal reminder sounds.
        assertTrue(until { ringing == listOf("perso") })
        assertTrue(Screen.shows("rappels Pro en pause"))
        // The second ring is at the vacation's end, when the held pro reminder sounds too.
        ring()
        assertTrue(until { ringing.toSet() == setOf("pro", "perso") })
    }

    @Test
    fun eachRefusedPermissionDisablesAlarmsShowsTheRescueLinkAndIsReported() {
        val other = signUp()
        assertFalse(Screen.shows("Secours : fiabiliser les alarmes →"))
        // Each entry names the diagnostic field for one permission and a function that allows it
        // (true) or refuses it (false).
        val refusals = mapOf<String, (Boolean) -> Unit>(
            "notificationsAllowed" to { notifications.setNotificationsEnabled(it) },
            "exactAlarmsAllowed" to { ShadowAlarmManager.setCanScheduleExactAlarms(it) },
            "fullScreenAllowed" to { if (it) shadowOf(app).grantPermissions("android.permission.USE_FULL_SCREEN_INTENT") else shadowOf(app).denyPermissions("android.permission.USE_FULL_SCREEN_INTENT") },
        )
        for ((key, allow) in refusals) {
            allow(false)
            // Refusing any single one of the three disables reminders.
            assertFalse(Reminders.get(app).enabled)
            other.call("POST", "/v1/devices/${other.phone().getString("id")}/diagnostics", JSONObject())
            // Once the phone answers, the request marker is gone and the fresh diagnostic can be
            // read.
            assertTrue(until { !other.phone().has("diagnosticRequestedAt") })
            val diagnostic = other.phone().getJSONObject("diagnostic")
            // alarmsEnabled and the refused key must be false and the two other keys true; the key
            // is the failure message, so it names the failing case.
            assertEquals(key, listOf(false, false, true, true), listOf("alarmsEnabled", key).plus(refusals.keys - key).map { diagnostic.getBoolean(it) })
            Screen.click("Paramètres")
            Screen.click("Rappels")
            assertTrue(Screen.waitFor("Secours : fiabiliser les alarmes →"))
            // Allows it again so that only one permission is refused in each round.
            allow(true)
        }
    }

    @Test
    fun rebootTimeChangeAndUpdateRescheduleTheAlarm() {
        signUp()
        val at = Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.MILLIS)
        save("loyer", "task", task("Payer le loyer", at))
        assertTrue(until { wake() != null })
        // Each broadcast must lead the app to set the alarm again.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // The phone forgets the app's alarms (a reboot does).
            app.getSystemService(AlarmManager::class.java)!!.cancel(wake()!!.operation!!)
            assertNull(wake())
            // setPackage delivers the broadcast to this app.
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            // The alarm comes back at exactly the reminder's time.
            assertTrue(action, until { wake()?.triggerAtTime == at.toEpochMilli() })
        }
    }
}
