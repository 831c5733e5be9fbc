/*
 * Drives the settings tab and the shared categories through the Compose UI of a signed-up phone.
 * Screen finds, types and clicks by visible text, and Other acts as a second device of the same
 * account. Cutting the network with Phone.network leaves saves waiting on the phone, so the tests
 * can check what is refused while changes wait and what happens once restore() sends them. until
 * repeats a check such as Actualiser followed by a short wait until the server's answer shows.
 */
package online.lorratro.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import online.lorratro.phone.Screen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall phone: the whole settings tab stands on its screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsTest {
    @get:Rule
    val phone = Phone()

    @Test
    fun sharedHistoryUndoesButNotWhileTheItemWaits() {
        phone.signUp()
        saveCategories("Maison")
        // History is fetched on demand, so Actualiser is clicked again until the first version,
        // the creation, appears.
        assertTrue(until { Screen.click("Actualiser"); Screen.waitFor("Créé · version 1", 1.0) })
        assertTrue(Screen.waitFor("Toutes les modifications sont confirmées par le VPS."))
        // Offline, the edit is saved locally but waits, which is the state in which undo must be
        // refused.
        Phone.network.cut()
        Screen.click("Modifier")
        Screen.type("Catégories", "Maison\nSport")
        Screen.click("Enregistrer")
        // Undo from the history is refused while the item still has a local change not confirmed
        // by the server.
        Screen.click("Annuler")
        assertTrue(Screen.waitFor("Cet élément a changé ou attend une synchronisation. Actualise son historique."))
        Screen.click("OK")
        restore()
        assertTrue(Screen.waitFor("Toutes les modifications sont confirmées par le VPS.", 15.0))
        // Once sent, the offline edit is version 2; undoing it then writes a new version 3 that
        // brings back the single Maison name.
        assertTrue(until { Screen.click("Actualiser"); Screen.waitFor("Modifié · version 2", 1.0) })
        Screen.click("Annuler")
        assertTrue(until { Screen.click("Actualiser"); Screen.waitFor("Modifié · version 3", 1.0) })
        assertTrue(Screen.waitFor("Maison"))
    }

    @Test
    fun categoriesCatalogRefusesItsLimitsThenIsShared() {
        phone.signUp()
        // An 81-character name breaks the 80-character limit given in the message.
        saveCategories("Maison\n" + "A".repeat(81))
        assertTrue(Screen.waitFor("Au plus 200 catégories de 80 caractères."))
        // 201 names break the 200-name limit and get the same message.
        Screen.type("Catégories", (1..201).joinToString("\n") { "C$it" })
        Screen.click("Enregistrer")
        assertTrue(Screen.shows("Au plus 200 catégories de 80 caractères."))
        // Names are trimmed, the blank line is dropped and the repeated Maison is kept once, which
        // leaves two names.
        Screen.type("Catégories", "Maison\n Sport \n\nMaison")
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("Maison, Sport"))
        // The category menu of the reminders follows the catalog.
        Screen.click("Rappels")
        Screen.click("Toutes les catégories ▾")
        assertTrue(Screen.waitFor("Sport"))
    }

    @Test
    fun vacationIsCheckedSavedShownEditedAndDeleted() {
        phone.signUp()
        Screen.click("Paramètres")
        Screen.click("+ Ajouter une période de vacances")
        Screen.type("Nom", " ")
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("Vérifie le nom et les dates."))
        // Dates are typed as day.month.two-digit-year.
        val format = DateTimeFormatter.ofPattern("dd.MM.uu")
        Screen.type("Nom", "Noël")
        // An end dated yesterday is refused with the message that the end must follow the start.
        Screen.type("Fin", LocalDate.now().minusDays(1).format(format))
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("La fin doit suivre le début."))
        val end = LocalDate.now().plusDays(10).format(format)
        Screen.type("Fin", end)
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("Noël"))
        Screen.click("Rappels")
        assertTrue(until { showsStart("Vacances · rappels Pro en pause jusqu’au $end à 00h00") })
        Screen.click("Paramètres")
        // The #2 suffix picks the second Modifier on the tab, the vacation's.
        Screen.click("Modifier#2")
        Screen.type("Nom", "Noël en famille")
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("Noël en famille"))
        Screen.click("Supprimer")
        assertTrue(Screen.waitFor("Supprimer ces vacances ?"))
        // The dialog's own Supprimer is the second on screen; the vacation disappears only after
        // it.
        Screen.click("Supprimer#2")
        assertTrue(until { !Screen.shows("Noël en famille") })
    }

    @Test
    fun accountCardListsConflictsThatOpenTheConflictDialog() {
        val email = phone.signUp()
        val other = Other(email)
        saveCategories("Maison")
        assertTrue(Screen.waitFor(email))
        assertTrue(until { showsStart("Dernière confirmation VPS : ") })
        // Waiting until the server holds exactly one change makes sure the catalog was sent before
        // the network is cut.
        assertTrue(until { other.call("GET", "/v1/changes?after=0").getJSONArray("changes").length() == 1 })
        assertTrue(Screen.waitFor("Toutes les modifications sont confirmées par le VPS."))
        Phone.network.cut()
        Screen.click("Modifier")
        Screen.type("Catégories", "Sport")
        Screen.click("Enregistrer")
        // Built on base version 1, the other device's Jardin is accepted by the server, so the
        // phone's waiting Sport becomes a second version of the same preference.
        other.call("POST", "/v1/changes", JSONObject().put("operationId", "autre").put("baseVersion", 1)
            .put("entityId", SharedPreferences.id("categories")).put("entityType", "preference").put("deleted", false)
            .put("payload", SharedPreferences.item("categories", JSONObject().put("names", JSONArray(listOf("Jardin")))).payload))
        restore()
        assertTrue(Screen.waitFor("⚠ Deux versions · toucher pour résoudre", 15.0))
        Screen.click("⚠ Deux versions · toucher pour résoudre")
        assertTrue(Screen.waitFor("Sur le VPS"))
        Screen.click("Garder le VPS")
        // Keeping the server version replaces the local names with Jardin.
        assertTrue(Screen.waitFor("Jardin", 15.0))
    }

    @Test
    fun logoutIsConfirmedAndRefusedWhileChangesWait() {
        phone.signUp()
        Phone.network.cut()
        // Cutting the network before the save leaves a change waiting, and a waiting change blocks
        // logout even after it is confirmed.
        saveCategories("Maison")
        Screen.click("Se déconnecter")
        assertTrue(Screen.waitFor("Se déconnecter de cet appareil ?"))
        Screen.click("Se déconnecter")
        assertTrue(Screen.waitFor("Synchronise ou règle les conflits avant de te déconnecter."))
        Screen.click("OK")
        restore()
        // Once nothing waits, logout goes through and the phone returns to the screen offering
        // Créer un compte.
        assertTrue(Screen.waitFor("Aucune modification en attente", 15.0))
        Screen.click("Se déconnecter")
        Screen.click("Se déconnecter")
        assertTrue(Screen.waitFor("Créer un compte"))
    }

    @Test
    fun maintenanceCardShowsTheReportedVersionAndOpensTheDownloadPage() {
        phone.signUp()
        Screen.click("Paramètres")
        // The card's version is the appVersion that DeviceMaintenance puts in a report payload,
        // read here from an empty one.
        val version = DeviceMaintenance.payload(emptyList(), 0, 0).getString("appVersion")
        assertTrue(Screen.waitFor("LorraTro $version"))
        // The button's own action, so that the page it asks for is read before anything opens it.
        generateSequence(Screen.find("Télécharger la nouvelle version")!!.second) { it.parent }
            .first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        // Robolectric records started activities instead of opening them, so the next one can be
        // checked as a view intent on ANDROID_DOWNLOAD.
        val page = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(ANDROID_DOWNLOAD, page.dataString)
    }
}
