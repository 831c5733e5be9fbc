/*
 * Drives the app's device screens end to end against the VPS from Phone's companion. The phone
 * runs the app, and Other plays a second device of the same account by calling the HTTP API
 * directly. Each test first calls phone.signUp(), which launches MainActivity and creates the
 * account. Only then does it build Other with the returned email, because Other logs in as soon as
 * it is constructed. until polls a check while the app keeps running, and saveCategories and
 * restore are steps shared by the tests.
 */
package online.lorratro.app

import androidx.test.core.app.ApplicationProvider
import online.lorratro.phone.Screen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Another device of the account, by plain HTTP (the start command's "other"). */
class Other(email: String, name: String = "Autre appareil") {
    /**
     * Phone.vps is a lazy companion value, so this client and the phone's Network (built from
     * vps.address) reach the same server within the process.
     */
    private val api = Api(Phone.vps.address)
    /**
     * Logging in happens in the constructor, so the account must already exist when an Other is
     * built; the accessToken read here authenticates every later call.
     */
    private val token = api.call("POST", "/v1/auth/login", null, JSONObject().put("email", email)
        .put("password", Phone.PASSWORD).put("deviceName", name).toString()).getString("accessToken")

    /**
     * A null body is passed on as null rather than as an empty JSON text; the token is added to
     * every request.
     */
    fun call(method: String, path: String, body: JSONObject? = null) = api.call(method, path, token, body?.toString())

    /** The phone the app runs on, as this device's list shows it. */
    fun phone(): JSONObject = call("GET", "/v1/devices").getJSONArray("devices").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.first { !it.getBoolean("current") }
    }

    /**
     * Reads the phone's id again on each call through phone(), then posts the action (suspend,
     * resume or disconnect in these tests) to that device.
     */
    fun act(action: String) = call("POST", "/v1/devices/${phone().getString("id")}/actions", JSONObject().put("action", action))
}

/** Gives the phone its network back; the app hears of it. */
fun restore() = Phone.network.restore(ApplicationProvider.getApplicationContext())

/** Lets the app run until the check holds (at most that long). */
fun until(seconds: Double = 10.0, check: () -> Boolean): Boolean {
    // Deadline in wall-clock milliseconds, for example the default 10.0 gives now + 10000.
    val end = System.currentTimeMillis() + (seconds * 1000).toLong()
    // The check runs before each pause, so a check that already holds returns at once; otherwise
    // the app gets 0.2 s at a time until the check holds or the deadline has passed.
    while (!check()) if (System.currentTimeMillis() > end) return false else Screen.settle(0.2)
    return true
}

/**
 * Compares only the start of each text, across every group that Screen.texts() returns, for
 * messages whose end is not fixed.
 */
fun showsStart(prefix: String) = Screen.texts().flatten().any { it.startsWith(prefix) }

/**
 * A taller screen than Phone.SCREEN, with the same width.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DevicesTest {
    /**
     * Before each test the rule starts the app process, registers the keystore and points the app
     * at the VPS; afterwards it restores the network and ends the process.
     */
    @get:Rule
    val phone = Phone()

    @Test
    fun dialogSuspendsResumesAndAsksADiagnostic() {
        val other = Other(phone.signUp())
        Screen.click("Paramètres")
        Screen.click("Appareils")
        // Two connections: the phone itself and the Other built just above.
        assertTrue(Screen.waitFor("2 connexion(s) au compte"))
        Screen.click("Suspendre#2")
        assertTrue(Screen.waitFor("Suspendre Autre appareil ?"))
        // Confirms in the dialog that the previous click opened.
        Screen.click("Suspendre#3")
        assertTrue(Screen.waitFor("Accès suspendu"))
        Screen.click("Réactiver")
        Screen.click("Réactiver#2")
        // Waits for the suspended label to disappear rather than for a text to appear.
        assertTrue(until { !Screen.shows("Accès suspendu") })
        Screen.click("Demander un diagnostic#2")
        assertTrue(Screen.waitFor("Diagnostic demandé · en attente du prochain contact"))
        // Other fetches the request id of the diagnostic the phone asked for, then answers it with
        // a diagnostic that carries that id.
        val request = other.call("GET", "/v1/maintenance").getString("requestId")
        other.call("POST", "/v1/diagnostics", JSONObject().put("platform", "android").put("appVersion", "7.7").put("requestId", request))
        Screen.click("Actualiser#2")
        // The version and platform from Other's posted diagnostic now show for that device.
        assertTrue(Screen.waitFor("LorraTro 7.7 · android"))
        // Once answered, the request no longer shows as pending.
        assertFalse(Screen.shows("Diagnostic demandé · en attente du prochain contact"))
        Screen.click("Fermer")
    }

    @Test
    fun windowsAccountNeedingAttentionAsksItsComputerToReconnect() {
        // The device name is the one quoted in the confirmation checked at the end of this test.
        val other = Other(phone.signUp(), "PC du bureau")
        // A windows diagnostic reports one google connection whose state is reconnect; the app's
        // header builds its reconnect button from it.
        other.call("POST", "/v1/diagnostics", JSONObject().put("platform", "windows").put("connections", JSONArray().put(
            JSONObject().put("id", "g1").put("provider", "google").put("label", "ana@gmail.com").put("state", "reconnect"))))
        // The header reads the accounts when it is drawn (then every 30 s): the calendar draws it anew.
        Screen.click("Calendrier")
        Screen.click("Google · Reconnecter")
        assertTrue(Screen.waitFor("Autorisation à renouveler"))
        Screen.click("Relancer la connexion")
        // startsWith, so that text following the sentence does not matter.
        assertTrue(until { showsStart("Demande envoyée à PC du bureau.") })
    }

    @Test
    fun diagnosticIsReportedWhenAnotherDeviceAsks() {
        val other = Other(phone.signUp())
        val id = other.phone().getString("id")
        // Asking for a diagnostic of the phone returns the requestId that the phone's answer must
        // carry.
        val request = other.call("POST", "/v1/devices/$id/diagnostics", JSONObject()).getString("requestId")
        // The watch wakes the app, which answers the request.
        assertTrue(until(15.0) { other.phone().getJSONObject("diagnostic").optString("requestId") == request })
        // Answering clears the pending request marker from the device entry.
        assertFalse(other.phone().has("diagnosticRequestedAt"))
    }

    @Test
    fun suspendedThenResumedFromAnotherDevice() {
        val other = Other(phone.signUp())
        other.act("suspend")
        // Up to 15 s for the app to learn of the suspension.
        assertTrue(Screen.waitFor("Appareil suspendu", 15.0))
        Screen.click("Vérifier maintenant")
        // shows, not waitFor: right after a check the phone must still be suspended, since it has
        // not been resumed yet.
        assertTrue(Screen.shows("Appareil suspendu"))
        other.act("resume")
        Screen.click("Vérifier maintenant")
        // After the resume, a new check brings back the main screen, seen by its Paramètres
        // button.
        assertTrue(Screen.waitFor("Paramètres"))
    }

    @Test
    fun disconnectedFromAnotherDeviceKeepsLocalChanges() {
        val email = phone.signUp()
        val other = Other(email)
        // With the network cut, the category change stays local and is pending when the
        // disconnection is issued.
        Phone.network.cut()
        saveCategories("Maison")
        other.act("disconnect")
        restore()
        // The app returns to its sign-in screen once the network is back and it hears of the
        // disconnection.
        assertTrue(Screen.waitFor("Créer un compte", 15.0))
        Screen.type("Courriel", email)
        Screen.type("Mot de passe", Phone.PASSWORD)
        Screen.click("Se connecter#2")
        // The change made before the disconnection reaches the VPS once signed in again.
        assertTrue(until(15.0) { other.call("GET", "/v1/changes?after=0").getJSONArray("changes").length() == 1 })
    }
}

/**
 * Opens the settings, edits the categories field and saves, leaving the app on whatever screen
 * Enregistrer leads to.
 */
fun saveCategories(lines: String) {
    Screen.click("Paramètres")
    Screen.click("Modifier")
    Screen.type("Catégories", lines)
    Screen.click("Enregistrer")
}
