/*
 * STAND-IN of the phone's "full-screen notifications" setting, which Robolectric's notification manager
 * lacks (its canUseFullScreenIntent asks a system service that always answers false): the app may use
 * them while it holds USE_FULL_SCREEN_INTENT, which the start command grants and "deny fullscreen" takes
 * back. Registered for the start command and the tests in src/test/resources/robolectric.properties.
 */
package online.lorratro.phone

import android.app.NotificationManager
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@Implements(NotificationManager::class)
class FullScreenIntents : ShadowNotificationManager() {
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent() =
        RuntimeEnvironment.getApplication().checkSelfPermission("android.permission.USE_FULL_SCREEN_INTENT") == PackageManager.PERMISSION_GRANTED
}
