/*
 * Launches MainActivity without signing up and expects the sign-in form: both buttons and the
 * email and password fields.
 */
package online.lorratro.app

import androidx.test.core.app.ActivityScenario
import online.lorratro.phone.Screen
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Phone.SCREEN)
class StartTest {
    @get:Rule
    val phone = Phone()

    @Test
    fun startShowsSignIn() {
        ActivityScenario.launch(MainActivity::class.java)
        for (text in listOf("Se connecter", "Créer un compte", "Courriel", "Mot de passe")) {
            // The text doubles as the failure message, naming the label that did not appear.
            assertTrue(text, Screen.waitFor(text))
        }
    }
}
