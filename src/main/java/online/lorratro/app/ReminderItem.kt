/*
 * Renders one reminder as a card with a header for space and due date, the title beside a bell,
 * and action buttons that report an action name and a minute count through the act callback. Every
 * button is disabled while pending is true.
 */
package online.lorratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

@Composable
fun ReminderItem(
    reminder: Reminder,
    pending: Boolean,
    act: (String, Int) -> Unit
) = Card {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Any space other than "personal" is labelled "Pro". The due time in epoch milliseconds
        // becomes an ISO-8601 UTC string before dateLabel formats it, so 0 becomes
        // "1970-01-01T00:00:00Z".
        Text(
            "${if (reminder.space == "personal") "Perso" else "Pro"} · ${dateLabel(Instant.ofEpochMilli(reminder.due).toString())}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            RingingBell()
            Text(reminder.title, fontSize = 23.sp)
        }
        // Only writable reminders of kind "task" get the close button, while snooze and clear show
        // for every reminder.
        if (!reminder.readOnly && reminder.kind == "task") {
            Button(
                { act("close", 0) },
                Modifier.fillMaxWidth(),
                enabled = !pending
            ) { Text("Terminer") }
        }
        Text("Reporter")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each snooze button passes its own minutes, so the middle one calls act("snooze",
            // 15). Equal weights split the row into three.
            listOf(5, 15, 30).forEach { minutes ->
                OutlinedButton(
                    { act("snooze", minutes) },
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    enabled = !pending,
                    contentPadding = PaddingValues(4.dp)
                ) { Text("$minutes min", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
        // Clear, like close, sends 0 as the minute count.
        OutlinedButton(
            { act("clear", 0) },
            Modifier.fillMaxWidth(),
            enabled = !pending
        ) { Text("Effacer") }
    }
}
