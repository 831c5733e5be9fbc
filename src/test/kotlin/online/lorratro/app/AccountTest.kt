package online.lorratro.app

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import online.lorratro.phone.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Phone.SCREEN)
class AccountTest {
    @get:Rule
    val phone = Phone()

    private val app get() = ApplicationProvider.getApplicationContext<LorraTroApplication>()

    private fun fill(email: String, password: String, code: String? = null) {
        Screen.type("Courriel", email)
        Screen.type("Mot de passe", password)
        code?.let { Screen.type("Code", it) }
    }

    @Test
    fun invitationHandedToMainActivityCreatesTheAccount() {
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("invitation", Phone.INVITATION))
        Screen.click("Créer un compte")
        fill("lien-${UUID.randomUUID()}@example.org", Phone.PASSWORD)
        Screen.click("Créer et se connecter")
        assertTrue(Screen.waitFor("À jour sur le VPS"))
    }

    @Test
    fun serverRefusalsReachTheErrorDialog() {
        val taken = "pris-${UUID.randomUUID()}@example.org"
        Api(Phone.vps.address).call("POST", "/v1/auth/register", null, JSONObject().put("email", taken)
            .put("password", Phone.PASSWORD).put("invitation", Phone.INVITATION).toString())
        ActivityScenario.launch(MainActivity::class.java)
        Screen.click("Créer un compte")
        for ((code, password, message) in listOf(
            Triple("INCONNU", Phone.PASSWORD, "Code d’invitation inconnu."),
            Triple(Phone.INVITATION, "court", "Le mot de passe doit compter au moins 10 caractères."),
            Triple(Phone.INVITATION, Phone.PASSWORD, "Cette adresse a déjà un compte. Connecte-toi."),
        )) {
            fill(taken, password, code)
            Screen.click("Créer et se connecter")
            assertTrue(message, Screen.waitFor(message))
            Screen.click("OK")
        }
    }

    @Test
    fun signInRefusesAWrongPasswordThenSignsIn() {
        val email = "connexion-${UUID.randomUUID()}@example.org"
        Api(Phone.vps.address).call("POST", "/v1/auth/register", null, JSONObject().put("email", email)
            .put("password", Phone.PASSWORD).put("invitation", Phone.INVITATION).toString())
        ActivityScenario.launch(MainActivity::class.java)
        fill(email, "mauvais-mot")
        Screen.click("Se connecter#2")
        assertTrue(Screen.waitFor("Courriel ou mot de passe incorrect."))
        Screen.click("OK")
        fill(email, Phone.PASSWORD)
        Screen.click("Se connecter#2")
        assertTrue(Screen.waitFor("À jour sur le VPS"))
    }

    @Test
    fun sessionIsSealedAndReopensFromTheEncryptedCache() {
        val email = phone.signUp()
        val saved = app.getSharedPreferences("lorratro-session", Context.MODE_PRIVATE).getString("session", "")!!
        assertFalse(saved.contains(email))
        // A new Repository is what the app builds at its next start.
        val reopened = Repository(app, backgroundWork = false)
        runBlocking { reopened.sync() }
        assertEquals(email, reopened.state.value.session?.email)
        assertEquals("À jour sur le VPS", reopened.state.value.status)
    }
}
