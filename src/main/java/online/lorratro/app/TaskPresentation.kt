/*
 * Picks and orders task items, decides whether a task counts as waiting, and draws two 32 dp
 * status icons, a red dot and a swinging bell. orderedTasks filters by kind and sorts through a
 * chain of keys. taskWaiting combines the item's own flags with SharedAlarms.state, computed
 * against the whole item list.
 */
package online.lorratro.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant

/**
 * Booleans sort false before true, so incomplete tasks come first; ties then fall to reminder
 * time, title and finally id.
 */
internal fun orderedTasks(items: List<Item>): List<Item> =
    items.filter { it.kind == "task" }
        .sortedWith(
            compareBy<Item> { it.payload.optBoolean("completed") }
                .thenBy {
                    // Tasks without a parsable reminder sort last.
                    try {
                        // A missing or malformed reminderAt makes Instant.parse throw, which the
                        // catch turns into Instant.MAX.
                        Instant.parse(it.payload.optString("reminderAt"))
                    } catch (e: Exception) {
                        Instant.MAX
                    }
                }
                .thenBy { it.payload.optString("title") }
                .thenBy { it.id }
        )

/**
 * Deleted or completed tasks are never waiting, whatever the shared alarm state says.
 */
internal fun taskWaiting(item: Item, items: List<Item>): Boolean =
    !item.deleted && !item.payload.optBoolean("completed") && SharedAlarms.state(item, items).stopped

@Composable
internal fun WaitingDot() = Canvas(
    Modifier
        .size(32.dp)
        .semantics { contentDescription = "En attente · son arrêté" },
) {
    // With no center given, the 6 dp dot sits in the middle of the 32 dp canvas.
    drawCircle(Color(0xFFEF5350), radius = 6.dp.toPx())
}

@Composable
internal fun RingingBell() {
    val transition = rememberInfiniteTransition(label = "Sonnerie")
    // Swings between -18 and 18 degrees, taking 400 ms per sweep and reversing each time.
    val angle by transition.animateFloat(
        initialValue = -18f,
        targetValue = 18f,
        animationSpec = infiniteRepeatable(
            tween(400, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "Cloche",
    )
    val ink = MaterialTheme.colorScheme.primary
    Canvas(
        Modifier
            .size(32.dp)
            .semantics { contentDescription = "Sonnerie en cours" },
    ) {
        // The drawing uses a 32-unit grid scaled to the real canvas; an 84 px canvas gives a
        // factor of 84/32 = 2.625.
        withTransform({ scale(size.width / 32f, size.height / 32f, Offset.Zero) }) {
            // Pivot near the top knob, so the bell swings from its top.
            withTransform({ rotate(angle, Offset(16f, 9f)) }) {
                drawPath(
                    Path().apply {
                        // Bell body: a dome from x 10 to 22, flaring to a rim at y 23.
                        moveTo(10f, 15f)
                        cubicTo(10f, 7f, 22f, 7f, 22f, 15f)
                        lineTo(23f, 21f)
                        lineTo(25f, 23f)
                        lineTo(7f, 23f)
                        lineTo(9f, 21f)
                        close()
                    },
                    ink,
                )
                // Top knob, then the clapper below the rim.
                drawCircle(ink, radius = 2f, center = Offset(16f, 8f))
                drawCircle(ink, radius = 2.4f, center = Offset(16f, 26f))
                // Side lines are inside the rotation, so they swing with the bell.
                drawLine(ink, Offset(4f, 12f), Offset(3f, 18f), strokeWidth = 1.8f)
                drawLine(ink, Offset(28f, 12f), Offset(29f, 18f), strokeWidth = 1.8f)
            }
        }
    }
}
