/*
 * Shows the active reminders in a full-screen list that can appear over the lock screen, and lets
 * the user act on each one. It loads the Reminders object once. It then renders that object's
 * active list and error as Compose state. The screen closes itself once loading has finished and
 * nothing is active and no error is set. Each item's actions run on the IO dispatcher, one at a
 * time per item. A pending flag is passed to ReminderItem while an action runs. A footer button
 * opens MainActivity and ends this screen.
 */
package online.lorratro.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReminderActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // setShowWhenLocked and setTurnScreenOn exist from API 27 (O_MR1) on; older releases get the
    // same effect from the deprecated window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    setContent {
      MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
          val reminders = Reminders.get(this@ReminderActivity)
          val active by reminders.active.collectAsState()
          val error by reminders.error.collectAsState()
          val scope = rememberCoroutineScope()
          // ready stays false until load returns, so the close check below cannot finish the
          // activity before the first load completes.
          var ready by remember { mutableStateOf(false) }
          LaunchedEffect(reminders) {
            reminders.load()
            ready = true
          }
          LaunchedEffect(ready, active, error) {
            // Nothing left to show once loading is done: close the screen.
            if (ready && reminders.active.value.isEmpty() && error == null) {
              finish()
            }
          }
          Box(
            Modifier.fillMaxSize().safeDrawingPadding(),
            contentAlignment = Alignment.TopCenter,
          ) {
            LazyColumn(
              Modifier.widthIn(max = 640.dp).fillMaxWidth(),
              contentPadding = PaddingValues(16.dp),
              verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
              item { Text(stringResource(R.string.active_reminders), style = MaterialTheme.typography.headlineMedium) }
              // The key joins id, at and due, so the same id with a changed at or due counts as a
              // new item with fresh remembered state; for example "7|100|200" becoming "7|115|200"
              // starts again with pending false.
              items(items = active, key = { "${it.id}|${it.at}|${it.due}" }) { reminder ->
                var pending by remember { mutableStateOf(false) }

                // Runs one action at a time for this reminder, off the main thread.
                fun act(operation: String, minutes: Int = 15) {
                  // A tap while this reminder's previous action is still running is dropped, so
                  // one reminder never has two overlapping action calls.
                  if (pending) return
                  pending = true
                  scope.launch {
                    try {
                      withContext(Dispatchers.IO) {
                        reminders.action(reminder.id, reminder.at, operation, minutes, reminder.due)
                      }
                    } finally {
                      // Clearing pending in finally unlocks the item whether action returns
                      // normally or throws.
                      pending = false
                    }
                  }
                }

                // ReminderItem always supplies both the operation and a minute count, so the
                // default of 15 in act is not used on this path.
                ReminderItem(reminder, pending) { op, minutes ->
                  act(op, minutes)
                }
              }
              // The error row appears only while error is non-null, after all reminder rows and
              // before the footer.
              error?.let {
                item {
                  Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                  )
                }
              }
              item {
                // The activity finishes after starting MainActivity, so this screen is not kept in
                // the back stack behind it.
                TextButton(onClick = {
                  startActivity(Intent(this@ReminderActivity, MainActivity::class.java))
                  finish()
                }) {
                  Text(stringResource(R.string.stats_and_settings))
                }
              }
            }
          }
        }
      }
    }
  }
}
