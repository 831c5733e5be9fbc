/*
 * Drives the reminders and calendar tabs through the Compose UI, with Other standing in for a
 * second device. start must run first, since it signs up and sets other, which every helper uses.
 * post writes a record as that device, and records, record and title read what the server holds.
 * card tells whether a text is on screen. The tests compare both sides, often after cutting the
 * network with Phone.network and bringing it back with restore().
 */
package online.lorratro.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import online.lorratro.phone.Screen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WorkspaceTest {
    @get:Rule
    val phone = Phone()

    /**
     * Set only by start; any helper used before it throws UninitializedPropertyAccessException.
     */
    private lateinit var other: Other

    private fun start() = Other(phone.signUp()).also { other = it }

    /** Another device writes a record; returns its id. */
    private fun post(title: String, kind: String = "task", id: String = UUID.randomUUID().toString(), base: Long = 0, deleted: Boolean = false,
                     payload: JSONObject = JSONObject()): String {
        // The payload gets the title and a space, pro unless the caller's payload already names
        // one; the JSONObject passed in is modified too.
        other.call("POST", "/v1/changes", JSONObject().put("operationId", UUID.randomUUID().toString()).put("baseVersion", base)
            .put("entityId", id).put("entityType", kind).put("deleted", deleted).put("payload", payload.put("title", title).put("space", payload.optString("space", "pro"))))
        return id
    }

    /**
     * after=0 lists every change the server holds, one object per record.
     */
    private fun records() = other.call("GET", "/v1/changes?after=0").getJSONArray("changes").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Server records carry their id under id, whereas posted changes give it as entityId.
     */
    private fun record(id: String) = records().first { it.getString("id") == id }
    private fun title(id: String) = record(id).getJSONObject("payload").getString("title")
    private fun card(text: String) = Screen.find(text) != null

    @Test
    fun headerThemeSyncLineSearchChipsAndCategoryMenu() {
        start()
        Screen.click("☾")
        assertTrue(Screen.waitFor("☀︎"))
        // The theme is shared as a preference record whose value is the JSON text of the dark
        // flag.
        assertTrue(until { records().any { it.getJSONObject("payload").optString("value") == """{"dark":true}""" } })
        // Kept on the phone, where the app reads it when it starts again.
        assertTrue(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("lorratro", Context.MODE_PRIVATE).getBoolean("dark", false))
        Phone.network.cut()
        assertTrue(Screen.waitFor("⚠  VPS inaccessible"))
        Screen.click("☀︎")
        // Toggling the theme offline leaves exactly one change waiting.
        assertTrue(Screen.waitFor("◷  1 modification(s) en attente"))
        restore()
        Screen.click("Synchroniser")
        assertTrue(Screen.waitFor("✓  À jour sur le VPS"))
        post("Pain", payload = JSONObject().put("categories", JSONArray(listOf("maison"))))
        post("Appel", payload = JSONObject().put("space", "personal"))
        // The chips count tasks per space: Pain is pro through post's default and Appel is
        // personal.
        assertTrue(Screen.waitFor("Tous (2)") && Screen.shows("Pro (1)") && Screen.shows("Perso (1)"))
        Screen.type("Rechercher un rappel", "pain")
        assertFalse(card("Appel"))
        Screen.click("×")
        assertTrue(card("Appel") && card("Pain"))
        Screen.click("Toutes les catégories ▾")
        // With no shared catalog, the menu lists the categories found on items.
        assertEquals(listOf("Toutes les catégories", "maison"), Screen.texts().last())
        Screen.click("maison")
        assertTrue(Screen.waitFor("maison ▾") && !card("Appel"))
        // A shared catalog takes the place of the items' categories in the menu.
        post("Catégories", "preference", SharedPreferences.id("categories"), payload = SharedPreferences.item("categories", JSONObject().put("names", JSONArray(listOf("bureau")))).payload)
        Screen.settle(2.0)
        Screen.click("maison ▾")
        assertTrue(Screen.waitFor("bureau"))
        // maison has left the menu although Pain still carries it.
        assertEquals(listOf("Toutes les catégories", "bureau"), Screen.texts().last())
    }

    @Test
    fun remindersInOrderWithFiltersEmptyStatesCardLinesAndCounts() {
        start()
        assertTrue(Screen.shows("L’esprit libre"))
        // 11:00 in the phone's own zone, turned into an instant, is shown on the card as 11h00.
        val at = LocalDateTime.of(2030, 8, 5, 11, 0).atZone(ZoneId.systemDefault()).toInstant().toString()
        val dated = post("Pain", payload = JSONObject().put("reminderAt", at).put("notes", "farine").put("categories", JSONArray(listOf("maison"))))
        post("Appel", payload = JSONObject().put("space", "personal").put("sourceName", "Outlook"))
        post("Fini", payload = JSONObject().put("completed", true))
        post("Jeté", deleted = true)
        post("Réunion", "event", payload = JSONObject().put("startAt", at).put("endAt", at))
        // Another device stopped the task's alarm before it was done: the card shows the waiting dot.
        post("Arrêt", "alarm", payload = JSONObject().put("targetId", dated).put("occurrenceAt", at).put("forAt", at).put("action", "stop").put("readOnly", true))
        assertTrue(Screen.waitFor("(En attente · son arrêté)"))
        val texts = Screen.texts().first()
        // Dated Pain comes first and completed Fini last; the deleted task and the event are not
        // in the reminders list.
        assertEquals(listOf("Pain", "Appel", "Fini"), texts.filter { it in listOf("Pain", "Appel", "Fini", "Jeté", "Réunion") })
        // The counts leave out the deleted task and the event: three tasks, two of them pro (Pain
        // and Fini) and one personal.
        assertTrue(texts.containsAll(listOf("05.08.30 à 11h00", "Perso", "Outlook", "Tous (3)", "Pro (2)", "Perso (1)")))
        // Search ignores case on notes: FARINE finds Pain by its notes.
        Screen.type("Rechercher un rappel", "FARINE")
        assertTrue(card("Pain") && !card("Appel"))
        Screen.click("Perso (1)")
        assertTrue(card("Appel") && !card("Pain"))
        Screen.type("Rechercher un rappel", "zzz")
        assertTrue(Screen.waitFor("Aucun résultat"))
        // Effacer resets both the search and the space chip, so all three tasks come back.
        Screen.click("Effacer")
        assertTrue(card("Pain") && card("Appel") && card("Fini"))
        Screen.click("Calendrier")
        assertTrue(Screen.waitFor("Tous (4)"))
    }

    @Test
    fun createChecksTheFormShowsWaitingThenConfirmedAndReopensAsSaved() {
        start()
        // Offline, the new task stays waiting until the network is restored.
        Phone.network.cut()
        Screen.click("+")
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("Ajoute un titre."))
        Screen.type("Titre", "Pain")
        Screen.tick("Date du rappel")
        // 3199 is not a valid date, so saving is refused with the digit example.
        Screen.type("Date", "3199")
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("Vérifie la date et l’heure. Exemple : 0508 et 1100."))
        // Dates and times are typed as bare digits, day-month-year and hour-minute.
        Screen.type("Date", "050830")
        Screen.type("Heure", "1100")
        Screen.type("Échéance", "100830")
        Screen.click("Haute")
        Screen.click("Répétition : Aucune")
        Screen.click("Chaque semaine")
        Screen.type("Catégories", "maison, courses")
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("◷ En attente de synchronisation"))
        restore()
        assertTrue(until { !Screen.shows("En attente de synchronisation") })
        val saved = records().single { it.getString("entityType") == "task" }.getJSONObject("payload")
        // The due date is stored in ISO year-month-day form, Haute as priority 2, the weekly
        // repetition as weekly and the comma list as a JSON array.
        assertEquals(listOf("2030-08-10", "2", "weekly", """["maison","courses"]"""), listOf("dueDate", "priority", "recurrence", "categories").map { saved.getString(it) })
        Screen.click("Pain")
        // Reopening the task fills the form with the values saved.
        for (text in listOf("[05.08.30]", "[11h00]", "[10.08.30]", "Répétition : Chaque semaine", "[maison, courses]")) assertTrue(text, Screen.shows(text))
        // The date and time fields open their pickers.
        Screen.click("Choisir")
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
        ShadowDialog.getLatestDialog().dismiss()
        // The #2 suffix picks the second Choisir, the one beside the time field.
        Screen.click("Choisir#2")
        assertTrue(ShadowDialog.getLatestDialog() is TimePickerDialog)
        ShadowDialog.getLatestDialog().dismiss()
        Screen.click("Annuler")
        Screen.click("Calendrier")
        Screen.click("+")
        Screen.type("Titre", "Réunion")
        // An end at 0800 is refused as not after the start; 1000 is accepted.
        Screen.type("Heure de fin", "0800")
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("La fin doit être après le début."))
        Screen.type("Heure de fin", "1000")
        Screen.tick("Alarme avant l’événement")
        Screen.click("Date et heure")
        // A fixed alarm at 0930 falls after the event start and is refused, while a preset counted
        // back from the start passes.
        Screen.type("Heure du rappel", "0930")
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("L’alarme doit être prévue au plus tard au début de l’événement."))
        Screen.click("1 heure avant")
        Screen.click("Enregistrer")
        assertTrue(until { records().any { it.getString("entityType") == "event" } })
        // The 1 heure avant preset reads back from the saved payload as 60.
        assertEquals(60L, EventAlarms.preset(records().single { it.getString("entityType") == "event" }.getJSONObject("payload")))
    }

    @Test
    fun editFromTheCardAndItsMenuAndKeepTheFormWhenTheItemChanged() {
        start()
        val id = post("Du VPS")
        assertTrue(Screen.waitFor("Du VPS"))
        Screen.click("Du VPS")
        Screen.type("Titre", "Par la carte")
        Screen.click("Enregistrer")
        assertTrue(until { title(id) == "Par la carte" })
        Screen.click("⋮")
        Screen.click("Modifier")
        Screen.type("Titre", "Par le menu")
        // Posting on the record's current version changes it on the server while the form is open,
        // so the form's version is now behind.
        post("Ailleurs", id = id, base = record(id).getLong("version"))
        assertTrue(until { card("Ailleurs") })
        Screen.click("Enregistrer")
        assertTrue(Screen.waitFor("Cet élément a changé pendant la saisie. Le formulaire est conservé ; rouvre la version à jour pour le modifier."))
        assertTrue(Screen.shows("[Par le menu]"))
        // The refused save left the other device's title on the server.
        assertEquals("Ailleurs", title(id))
    }

    @Test
    fun completeAndReactivateButNeverAReadOnlyItem() {
        start()
        val id = post("Tâche")
        val shared = post("Lecture seule", payload = JSONObject().put("readOnly", true).put("sourceName", "Outlook"))
        assertTrue(Screen.waitFor("Outlook · lecture seule"))
        // Ticking the card's box completes the task, which moves it after the open read-only item.
        Screen.tick("Tâche")
        assertTrue(until { record(id).getJSONObject("payload").optBoolean("completed") })
        // That is why the task's menu is now the second ⋮.
        Screen.click("⋮#2")
        Screen.click("Réactiver")
        assertTrue(until { !record(id).getJSONObject("payload").optBoolean("completed") })
        // Ticking a read-only item writes nothing: its version is still 1 below, and its menu
        // offers neither edit nor delete.
        Screen.tick("Lecture seule")
        Screen.click("⋮#1")
        assertFalse(Screen.shows("Modifier") || Screen.shows("Supprimer"))
        assertEquals(1L, record(shared).getLong("version"))
        Screen.click("Paramètres")
    }

    @Test
    fun deleteOnlyAfterConfirmation() {
        start()
        val id = post("À jeter")
        assertTrue(Screen.waitFor("À jeter"))
        Screen.click("⋮")
        Screen.click("Supprimer")
        assertTrue(Screen.waitFor("Supprimer ?"))
        Screen.click("Annuler")
        // Cancelling leaves the server record undeleted.
        assertFalse(record(id).getBoolean("deleted"))
        Screen.click("⋮")
        Screen.click("Supprimer")
        // The menu has gone: only the confirmation stands above the list.
        assertTrue(until { Screen.texts().size == 2 })
        Screen.click("Supprimer")
        assertTrue(until { record(id).getBoolean("deleted") } && Screen.waitFor("L’esprit libre"))
    }

    @Test
    fun conflictShowsBothVersionsKeepsMineOrTheServersThenSyncs() {
        start()
        val id = post("Texte")
        assertTrue(Screen.waitFor("Texte"))
        // Two rounds: the first keeps this device's title and the second the server's, each after
        // an offline edit meets a newer server version.
        for ((mine, theirs, keep) in listOf(Triple("Mien", "Sien", "Garder cet appareil"), Triple("Encore", "Serveur", "Garder le VPS"))) {
            Phone.network.cut()
            // The card shows Texte in the first round and Mien, kept from it, in the second.
            Screen.click(Screen.texts().first().first { it == "Texte" || it == "Mien" })
            Screen.type("Titre", mine)
            Screen.click("Enregistrer")
            assertTrue(Screen.waitFor("◷ En attente de synchronisation"))
            // Posted on the current server version, this is accepted and leaves the waiting edit
            // based on an older one, which the phone then shows as two versions.
            post(theirs, id = id, base = record(id).getLong("version"))
            restore()
            Screen.click("⚠ Deux versions · toucher pour résoudre")
            assertTrue(Screen.waitFor("Deux versions") && Screen.shows(mine) && Screen.shows(theirs))
            Screen.click(keep)
            val kept = if (keep == "Garder le VPS") theirs else mine
            // The server title, the card and the absence of any waiting mark must all agree on the
            // kept version.
            assertTrue(until { title(id) == kept && card(kept) && !Screen.shows("◷") })
        }
    }
}
