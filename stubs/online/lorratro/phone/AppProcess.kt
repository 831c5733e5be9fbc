/*
 * STAND-IN of the end of the app's process on the phone. Robolectric (the phone's stand-in) starts a
 * new Application for each run in the same JVM but keeps the statics a real process death would drop:
 * WorkManager's instance and the app's Reminders singleton. The start command and the tests end them.
 */
package online.lorratro.phone

import androidx.work.impl.WorkManagerImpl
import online.lorratro.app.Reminders

object AppProcess {
    fun end() {
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
        Reminders::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
