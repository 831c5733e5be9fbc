package online.lorratro.app

import android.provider.Settings
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Translation of the whole calendar page while swiping through days.
// `pull` follows the finger, `arrive` eases the new day in from the side,
// and `release` brings the view back when the gesture falls short.
class CalendarPageMotion(
    private val scope: CoroutineScope,
    private val reduced: () -> Boolean,
) {
    private var job: Job? = null

    var offset by mutableFloatStateOf(0f)
        private set

    private var enabled = true

    fun reset() {
        // Stops a running settle so it cannot overwrite the reset offset.
        job?.cancel(); job = null
        offset = 0f
        // Read only here, so pull ignores a settings change until the next reset.
        enabled = !reduced()
    }

    /**
     * Example: width 1000 and a drag of 400 give 140, and a drag of 1000 gives 350, which is
     * clamped to 220. When disabled, the page stays at rest.
     */
    fun pull(delta: Float, width: Float) {
        job?.cancel(); job = null
        // The page moves by a fraction of the finger's travel and stops at a
        // limited distance.
        offset = if (enabled) (delta * 0.35f).coerceIn(-width * 0.22f, width * 0.22f) else 0f
    }

    private fun settle(from: Float, duration: Int) {
        job?.cancel()
        // With reduced motion the page jumps straight to rest, and the check below returns.
        offset = if (reduced()) 0f else from
        // Less than half a pixel is not worth animating.
        if (abs(offset) < 0.5f) { offset = 0f; return }
        // Animate the page back to its resting position.
        job = scope.launch {
            val start = offset
            animate(
                initialValue = start,
                targetValue = 0f,
                initialVelocity = 0f,
                animationSpec = tween(duration, easing = FastOutSlowInEasing),
            ) { value, _ -> offset = value }
            // Pins the exact resting value after the tween. A cancelled job stops before this
            // line.
            offset = 0f
        }
    }

    // Short arrival displacement, then smooth return to the stable position.
    fun arrive(direction: Int, width: Float) {
        settle(from = direction * width * 0.22f, duration = 240)
    }

    fun release() {
        settle(from = offset, duration = 160)
    }
}

@Composable
fun rememberCalendarPageMotion(): CalendarPageMotion {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A new scope or context gives a new instance. The setting is read on every call.
    val motion = remember(scope, context) {
        CalendarPageMotion(scope) {
            // Motion is reduced when the system animator duration scale is
            // set to zero.
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
            ) == 0f
        }
    }
    // Leaving composition cancels any animation and clears the offset.
    DisposableEffect(motion) { onDispose { motion.reset() } }
    return motion
}
