/*
 * STAND-IN of the end of the app's process on the phone. Robolectric (the phone's stand-in) starts a
 * new Application for each run in the same JVM but keeps what a real process death would drop: the
 * activities' windows, WorkManager's instance and the app's Reminders singleton. The start command and
 * the tests end them, and begin each run on the phone's new main-thread clock.
 */
package online.lorratro.phone

import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.work.impl.WorkManagerImpl
import online.lorratro.app.Reminders
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object AppProcess {
    /**
     * Compose keeps the main thread's Choreographer in a static dispatcher and frame clock; Robolectric
     * gives each run a new one. Pointing them at this run's keeps the app's frames coming.
     */
    fun begin() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
        // A frame asked of the last run's Choreographer never comes: ask again.
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        // Work of the last run still under way when it ended (a sync) may have bound Reminders to its app again.
        Reminders::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun end() {
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        Stage.values().flatMap { monitor.getActivitiesInStage(it) }.forEach { it.finish() }
        // finish() alone leaves them alive under Robolectric: their composition and their lifecycle's work (the
        // live watch) would go on with the old app and bind its Reminders again. They end as the process does.
        (ReflectionHelpers.getField<List<ActivityController<*>>>(InstrumentationRegistry.getInstrumentation(), "createdActivities") + Screen.opened)
            .filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        Screen.opened.clear()
        // Lets the frames already asked for run, so that none stays pending for the next run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
        // setDelegate(null) alone leaves the instance that the next run would find again, its database closed.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        Reminders::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
