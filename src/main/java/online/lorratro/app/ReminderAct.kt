package online.lorratro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sends the reminder action off the main thread, keeping the buttons disabled meanwhile.
internal fun act(
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    reminders: Reminders,
    reminder: Reminder,
    action: String,
    snooze: Int = 0
) {
    scope.launch {
        pending.value = true
        try {
            withContext(Dispatchers.IO) {
                // The snooze value stays 0 for close and clear; at and due are passed on unchanged.
                reminders.action(reminder.id, reminder.at, action, snooze, reminder.due)
            }
        } finally {
            // The buttons are enabled again once the action call ends, even when it throws.
            pending.value = false
        }
    }
}
