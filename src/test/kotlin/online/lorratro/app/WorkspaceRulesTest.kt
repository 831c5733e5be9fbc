/*
 * Checks the pure list functions behind the reminders list. orderedTasks sets the order of tasks,
 * and rows picks which items show under a search, a space and a category. Items are built in
 * memory, so no server or screen is involved.
 */
package online.lorratro.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceRulesTest {
    /**
     * fields follows the defaulted parameters, so callers name it; its key-value pairs become the
     * payload.
     */
    private fun item(id: String, kind: String = "task", deleted: Boolean = false, vararg fields: Pair<String, Any>) =
        Item(id, kind, JSONObject().apply { fields.forEach { (key, value) -> put(key, value) } }, deleted)

    @Test
    fun orderedTasksPutsOpenDatedTasksFirstAndCompletedLast() {
        val items = listOf(
            item("done", fields = arrayOf("title" to "A", "completed" to true, "reminderAt" to "2029-01-01T08:00:00Z")),
            item("late", fields = arrayOf("title" to "A", "reminderAt" to "2030-01-01T08:00:00Z")),
            item("early", fields = arrayOf("title" to "Z", "reminderAt" to "2029-01-01T08:00:00Z")),
            item("b", fields = arrayOf("title" to "B")),
            item("a2", fields = arrayOf("title" to "A")),
            item("a1", fields = arrayOf("title" to "A")),
            item("event", "event", fields = arrayOf("title" to "A")),
        )
        // Open tasks with a reminder lead, ordered by reminder time even against title order (Z
        // before A). Undated ones follow by title, a1 ahead of a2 though given after it. The
        // completed task comes last despite its early reminder, and the event is dropped.
        assertEquals(listOf("early", "late", "a1", "a2", "b", "done"), orderedTasks(items).map { it.id })
    }

    @Test
    fun rowsDropDeletedKeepCompletedAndFilterBySearchSpaceAndCategory() {
        val items = listOf(
            item("pain", fields = arrayOf("title" to "Pain", "space" to "pro", "categories" to JSONArray(listOf("Maison")))),
            item("appel", fields = arrayOf("title" to "Appel", "space" to "personal", "notes" to "dentiste")),
            item("reunion", "event", fields = arrayOf("title" to "Réunion", "space" to "pro", "location" to "Salle B")),
            item("vieux", fields = arrayOf("title" to "Vieux", "space" to "pro", "completed" to true)),
            item("sec", deleted = true, fields = arrayOf("title" to "Pain sec", "space" to "pro")),
        )
        // The defaults mean no filter: empty search, space all and an empty category.
        fun ids(search: String = "", space: String = "all", category: String = "") = rows(items, search, space, category).map { it.id }
        // Deleted items are dropped, while completed tasks and events stay.
        assertEquals(listOf("pain", "appel", "reunion", "vieux"), ids())
        // Search ignores case and looks past the title into notes, location and categories.
        assertEquals(listOf("appel"), ids("DENTISTE"))
        assertEquals(listOf("reunion"), ids("salle"))
        assertEquals(listOf("pain"), ids("maison"))
        assertEquals(listOf("appel"), ids(space = "personal"))
        // The category filter ignores case as well.
        assertEquals(listOf("pain"), ids(category = "maison"))
        // Filters combine: the pro task matching pain is shut out by the personal space.
        assertEquals(emptyList<String>(), ids("pain", "personal"))
    }
}
