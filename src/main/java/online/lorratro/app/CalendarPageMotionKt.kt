@file:JvmName("CalendarPageMotionKt")

package online.lorratro.app

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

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
