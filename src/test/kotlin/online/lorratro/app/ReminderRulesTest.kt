/*
 * Exercises the reminder logic directly, with no app running. Items are built in memory with the
 * payload fields the app reads, and every time is t0 plus whole minutes. A test hands the items to
 * ReminderLedger.reconcile for an account, then moves the clock by passing times to fire,
 * sounding, act and nextWake, so no real time passes. The last two tests cover SharedAlarms.state,
 * which settles one occurrence from alarm actions, and VacationSchedule, which turns vacation
 * items into pause periods.
 */
package online.lorratro.app

import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the reminders rest on: the ledger (what rings and when), the shared stops and snoozes,
// the vacations (org.json needs Robolectric).
@RunWith(RobolectricTestRunner::class)
class ReminderRulesTest {
    /**
     * A fixed start instant keeps every expected time exact; min is one minute in milliseconds.
     */
    private val t0 = Instant.parse("2026-03-02T09:00:00Z").toEpochMilli()
    private val min = 60_000L

    /**
     * Writes times as Instant.toString does, the form the payloads carry.
     */
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun task(id: String, at: Long, space: String = "pro", completed: Boolean = false) =
        Item(id, "task", JSONObject().put("title", id).put("reminderAt", iso(at)).put("space", space).put("completed", completed))
    /**
     * Every alarm targets the item "a"; occurrence defaults to t0, wakeAt is written as JSON null
     * when no wake is given, and pending and sequence go on the Item rather than into the payload.
     */
    private fun alarm(id: String, forAt: Long, action: String, wake: Long? = null, sequence: Long = 0, pending: Boolean = false, occurrence: Long = t0) =
        Item(id, "alarm", JSONObject().put("targetId", "a").put("occurrenceAt", iso(occurrence)).put("forAt", iso(forAt)).put("action", action)
            .put("wakeAt", wake?.let(::iso) ?: JSONObject.NULL).put("issuedAt", iso(t0)), pending = pending, sequence = sequence)
    private fun vacation(id: String, start: Long, end: Long, enabled: Boolean = true) =
        Item(id, "vacation", JSONObject().put("title", id).put("startAt", iso(start)).put("endAt", iso(end)).put("enabled", enabled))

    @Test
    fun reconcileLeavesANewAccountsPastRemindersStoppedAndFollowsChanges() {
        val ledger = ReminderLedger()
        // The account arrives at t0: "past" (due one minute earlier) becomes stopped, and "a" (due
        // one minute later) is scheduled.
        ledger.reconcile("ana", listOf(task("past", t0 - min), task("a", t0 + min)), t0)
        assertEquals(listOf("stopped", "scheduled"), ledger.entries.map { it.status })
        // nextWake returns the earliest scheduled due, t0 + 1 min.
        assertEquals(t0 + min, ledger.nextWake(t0))
        // A new time is a new occurrence; a completed task leaves the ledger.
        ledger.reconcile("ana", listOf(task("past", t0 - min), task("a", t0 + 2 * min), task("done", t0 + min, completed = true)), t0)
        // The completed "done" never enters the ledger, and "a" keeps its place with its new time.
        assertEquals(listOf("past", "a"), ledger.entries.map { it.id })
        assertEquals(t0 + 2 * min, ledger.nextWake(t0))
        // An overdue reminder wakes at once.
        assertEquals(t0 + 3 * min, ledger.nextWake(t0 + 3 * min))
        // Another account starts from its own arrival.
        ledger.reconcile("bob", listOf(task("a", t0 + min)), t0 + 5 * min)
        // For "bob", arriving at t0 + 5 min, "a" at t0 + 1 min is already past, so it is stopped
        // and nothing is left to wake for.
        assertEquals("stopped", ledger.entries.single().status)
        assertNull(ledger.nextWake(t0 + 5 * min))
    }

    @Test
    fun fireRingsWhatIsDueAndActSnoozesOrStopsThatOccurrenceOnly() {
        val ledger = ReminderLedger()
        ledger.reconcile("ana", listOf(task("a", t0 + min), task("b", t0 + 3 * min)), t0)
        ledger.fire(t0 + min)
        // Firing at t0 + 1 min rings "a" only; "b" is due at t0 + 3 min.
        assertEquals(listOf("a"), ledger.sounding(t0 + min).map { it.id })
        // This close names occurrence t0, but "a" is due at t0 + 1 min, so it does not touch the
        // ringing one.
        ledger.act("a", t0, "close", 0)
        assertEquals(listOf("a"), ledger.sounding(t0 + min).map { it.id })
        // Snoozing the right occurrence until t0 + 11 min silences "a", leaving "b" at t0 + 3 min
        // as the next wake.
        ledger.act("a", t0 + min, "snooze", t0 + 11 * min)
        assertEquals(t0 + 3 * min, ledger.nextWake(t0 + min))
        ledger.fire(t0 + 3 * min)
        // Once "b" has fired, the next wake is the end of the snooze of "a".
        assertEquals(t0 + 11 * min, ledger.nextWake(t0 + 3 * min))
        ledger.fire(t0 + 11 * min)
        assertEquals(listOf("a", "b"), ledger.sounding(t0 + 11 * min).map { it.id })
        ledger.act("a", t0 + min, "clear", 0)
        // Clearing stops "a" alone; "b" keeps ringing.
        assertEquals(listOf("stopped", "ringing"), ledger.entries.map { it.status })
    }

    @Test
    fun ledgerFollowsSharedActionsAndVacationsHoldProOnly() {
        val ledger = ReminderLedger()
        // The vacation runs from t0 − 1 min to t0 + 10 min; "a" is pro by default and "perso" is
        // personal.
        val items = listOf(vacation("v", t0 - min, t0 + 10 * min), task("a", t0 + min), task("perso", t0 + min, "personal"))
        ledger.reconcile("ana", items, t0)
        // The personal reminder still needs the t0 + 1 min wake even though "a" is held.
        assertEquals(t0 + min, ledger.nextWake(t0))
        ledger.fire(t0 + min)
        assertEquals(listOf("perso"), ledger.sounding(t0 + min).map { it.id })
        // The held pro reminder brings the next wake to the vacation's end, t0 + 10 min.
        assertEquals(t0 + 10 * min, ledger.nextWake(t0 + min))
        // Saved and read back, as after a reboot.
        val saved = ReminderLedger.from(JSONObject(ledger.json().toString()))
        // The ledger rebuilt from its JSON text rings the held "a" once the vacation has ended.
        saved.fire(t0 + 10 * min)
        // "a" joins "perso", which is still ringing.
        assertEquals(listOf("a", "perso"), saved.sounding(t0 + 10 * min).map { it.id })
        // Another device stops "a": it stops here too.
        saved.reconcile("ana", items + alarm("s", t0 + min, "stop", occurrence = t0 + min), t0 + 10 * min)
        // The stop targets "a" with occurrence t0 + 1 min, matching its ringing occurrence, so
        // only "perso" is left.
        assertEquals(listOf("perso"), saved.sounding(t0 + 10 * min).map { it.id })
    }

    @Test
    fun sharedStateAppliesEachActionToTheDueItFound() {
        val a = task("a", t0)
        // Works out the state of task "a" from the task itself plus the given alarm items.
        fun state(vararg actions: Item) = SharedAlarms.state(a, listOf(a, *actions))
        val snooze = alarm("s1", t0, "snooze", t0 + 10 * min, sequence = 1)
        // With no actions, the due is the task's own time, not stopped, and no action is named.
        assertEquals(SharedAlarmState(t0), state())
        // The snooze moves the due to t0 + 10 min, and the stop with the higher sequence matches
        // that due, so the state is stopped by s2 whatever the list order.
        assertEquals(SharedAlarmState(t0 + 10 * min, true, "s2"), state(alarm("s2", t0 + 10 * min, "stop", sequence = 2), snooze))
        // A stop for the due the snooze replaced no longer applies.
        assertEquals(SharedAlarmState(t0 + 10 * min, false, "s1"), state(snooze, alarm("s2", t0, "stop", sequence = 2)))
        // Actions waiting to be sent come after the synced ones.
        assertEquals(SharedAlarmState(t0 + 10 * min, true, "p"), state(alarm("p", t0 + 10 * min, "stop", pending = true), alarm("s1", t0, "snooze", t0 + 10 * min, sequence = 5)))
        // Another occurrence's actions are not this one's.
        assertEquals(SharedAlarmState(t0), state(alarm("x", t0 - min, "stop", occurrence = t0 - min)))
    }

    /**
     * Besides touching periods, the schedule must drop disabled, reversed and deleted vacations.
     */
    @Test
    fun vacationScheduleJoinsTouchingPeriodsAndKeepsEnabledReadableOnes() {
        val schedule = VacationSchedule.from(listOf(
            vacation("a", t0, t0 + 10 * min), vacation("b", t0 + 10 * min, t0 + 20 * min), vacation("c", t0 + 60 * min, t0 + 70 * min),
            vacation("off", t0 + 30 * min, t0 + 40 * min, enabled = false), vacation("reversed", t0 + 40 * min, t0 + 30 * min),
            vacation("gone", t0 + 30 * min, t0 + 40 * min).copy(deleted = true),
        ))
        // Only "a", "b" and "c" remain; "a" and "b" stay separate entries even though they touch
        // at t0 + 10 min.
        assertEquals(listOf("a", "b", "c"), schedule.periods.map { it.id })
        // From inside "a", the pause runs through "b" to t0 + 20 min because the two touch.
        assertEquals(t0 + 20 * min, schedule.pausedUntil(t0 + 5 * min))
        // The end is exclusive: at t0 + 20 min nothing is paused.
        assertNull(schedule.pausedUntil(t0 + 20 * min))
        assertEquals(t0 + 20 * min, schedule.resumeAt(t0 + min))
        // Outside any period, resumeAt returns the given time unchanged.
        assertEquals(t0 + 25 * min, schedule.resumeAt(t0 + 25 * min))
        // From t0 + 20 min the next period to start is "c", at t0 + 60 min.
        assertEquals(t0 + 60 * min, schedule.nextStart(t0 + 20 * min))
    }
}
