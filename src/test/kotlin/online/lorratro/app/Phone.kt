package online.lorratro.app

import androidx.test.core.app.ActivityScenario
import java.util.UUID
import online.lorratro.phone.AppProcess
import online.lorratro.phone.KeyStoreStandIn
import online.lorratro.phone.Network
import online.lorratro.phone.Screen
import online.lorratro.vps.Vps
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource

/** What the app finds on a phone before MainActivity starts: the keystore, and the VPS behind the phone's network. */
class Phone : ExternalResource() {
    override fun before() {
        AppProcess.begin()
        KeyStoreStandIn.register()
        System.setProperty("lorratro.vps", network.address)
    }

    override fun after() {
        network.restore(null)
        AppProcess.end()
    }

    /** Starts the app and creates a new account from its sign-up screen; returns its address. */
    fun signUp(email: String = "ana-${UUID.randomUUID()}@example.org"): String {
        ActivityScenario.launch(MainActivity::class.java)
        // The first frame is laid out before the finger comes.
        Screen.settle(1.0)
        Screen.click("Créer un compte")
        Screen.type("Courriel", email)
        Screen.type("Mot de passe", PASSWORD)
        Screen.type("Code", INVITATION)
        Screen.click("Créer et se connecter")
        assertTrue(Screen.waitFor("À jour sur le VPS"))
        return email
    }

    companion object {
        const val INVITATION = "INVITE-TEST"
        const val PASSWORD = "motdepasse10"
        /** A phone's screen, as the start command has it: @Config(qualifiers = Phone.SCREEN). */
        const val SCREEN = "w411dp-h891dp"
        val vps by lazy { Vps(setOf(INVITATION), watchMillis = 1_000) }
        val network by lazy { Network(vps.address) }
    }
}
