/*
 * Handles reminder broadcasts off the main thread. A wake intent runs the reminder wake, an action
 * intent applies the given operation (stop by default), and any other intent reloads.
 */
package online.lorratro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast pending until finish runs in the finally block, even when
        // the work throws.
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val reminders = Reminders.get(context)
                when (intent.action) {
                    "online.lorratro.app.REMINDER_WAKE" -> reminders.wake()
                    "online.lorratro.app.REMINDER_ACTION" -> reminders.action(
                        null,
                        0,
                        intent.getStringExtra("operation") ?: "stop",
                    )
                    else -> reminders.reload()
                }
            } finally {
                result.finish()
            }
        }
    }
}
