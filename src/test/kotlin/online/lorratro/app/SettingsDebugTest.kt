package online.lorratro.app

import androidx.test.core.app.ActivityScenario
import online.lorratro.phone.Screen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SettingsDebugTest {
    @get:Rule
    val phone = Phone()

    @Test
    fun a() { phone.signUp() }

    @Test
    fun b() { phone.signUp() }

    @Test
    fun c() {
        ActivityScenario.launch(MainActivity::class.java)
        Screen.settle(2.0)
        println("DEBUG1 " + Screen.find("Créer un compte")?.second?.boundsInRoot + Screen.texts())
        Screen.click("Créer un compte")
        println("DEBUG2 " + Screen.texts())
    }
}
