package online.lorratro.app

import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

private fun getTab(tab: androidx.compose.runtime.MutableIntState): Int {
    return tab.intValue
}

private fun setTab(tab: androidx.compose.runtime.MutableIntState, value: Int) {
    tab.intValue = value
}

private fun getSearch(search: MutableState<String>): String {
    return search.value
}

private fun setSearch(search: MutableState<String>, value: String) {
    search.value = value
}

private fun getSpace(space: MutableState<String>): String {
    return space.value
}

private fun setSpace(space: MutableState<String>, value: String) {
    space.value = value
}

private fun getCategory(category: MutableState<String>): String {
    return category.value
}

private fun setCategory(category: MutableState<String>, value: String) {
    category.value = value
}

private fun getCategoryMenu(categoryMenu: MutableState<Boolean>): Boolean {
    return categoryMenu.value
}

private fun setCategoryMenu(categoryMenu: MutableState<Boolean>, value: Boolean) {
    categoryMenu.value = value
}

private fun getEditor(editor: MutableState<Item?>): Item? {
    return editor.value
}

private fun setEditor(editor: MutableState<Item?>, value: Item?) {
    editor.value = value
}

private fun getCalendarMove(calendarMove: MutableState<Item?>): Item? {
    return calendarMove.value
}

private fun setCalendarMove(calendarMove: MutableState<Item?>, value: Item?) {
    calendarMove.value = value
}

private fun getDelete(delete: MutableState<Item?>): Item? {
    return delete.value
}

private fun setDelete(delete: MutableState<Item?>, value: Item?) {
    delete.value = value
}

private fun getConflict(conflict: MutableState<Item?>): Item? {
    return conflict.value
}

private fun setConflict(conflict: MutableState<Item?>, value: Item?) {
    conflict.value = value
}

private fun getSelectedDate(selectedDate: MutableState<LocalDate>): LocalDate {
    return selectedDate.value
}

private fun setSelectedDate(selectedDate: MutableState<LocalDate>, value: LocalDate) {
    selectedDate.value = value
}

private fun getRenew(renew: MutableState<Boolean>): Boolean {
    return renew.value
}

private fun setRenew(renew: MutableState<Boolean>, value: Boolean) {
    renew.value = value
}

private fun getDevices(devices: MutableState<Boolean>): Boolean {
    return devices.value
}

private fun setDevices(devices: MutableState<Boolean>, value: Boolean) {
    devices.value = value
}

private fun getRinging(ringing: State<List<Reminder>>): List<Reminder> {
    return ringing.value
}

private fun getVacationUntil(vacationUntil: State<Long?>): Long? {
    return vacationUntil.value
}

/**
 * Minutes since midnight; the default 9 * 60 is 09:00, and 570 gives atTime(9, 30). Values outside
 * 0..1439 make atTime throw.
 */
private fun createItem(selectedDate: MutableState<LocalDate>, space: MutableState<String>, tab: androidx.compose.runtime.MutableIntState, editor: MutableState<Item?>, kind: String, date: LocalDate = getSelectedDate(selectedDate), minute: Int = 9 * 60) {
    val activity = date.atTime(minute/60, minute%60).atZone(ZoneId.systemDefault())
    // Any space other than "personal", including an empty one, is stored as "pro".
    val data = JSONObject().put("title", "").put("space", if (getSpace(space) == "personal") "personal" else "pro")
    // plusHours on a zoned time adds one real hour, so the end is exactly one hour after the start
    // even across a clock change.
    if (kind == "event") data.put("startAt", activity.toInstant().toString()).put("endAt", activity.plusHours(1).toInstant().toString())
    else if (getTab(tab) == 1) data.put("reminderAt", activity.toInstant().toString())
    // Each call makes a fresh random id, so two creations never share one.
    setEditor(editor, Item(UUID.randomUUID().toString(), kind, data))
}

@Composable
private fun WorkspaceNavigationBar(tab: androidx.compose.runtime.MutableIntState, search: MutableState<String>) {
    NavigationBar {
        // Tab ids do not follow display order: the calendar (1) is shown first, then reminders (0)
        // and settings (2).
        listOf(Triple(1, "Calendrier", "▦"), Triple(0, "Rappels", "✓"), Triple(2, "Paramètres", "⚙")).forEach { item ->
            NavigationBarItem(selected = getTab(tab) == item.first, onClick = remember(item.first) { { setTab(tab, item.first); setSearch(search, "") } }, icon = { Text(item.third, fontSize = 23.sp) }, label = { Text(item.second) })
        }
    }
}

@Composable
private fun WorkspaceFab(tab: androidx.compose.runtime.MutableIntState, selectedDate: MutableState<LocalDate>, space: MutableState<String>, editor: MutableState<Item?>) {
    // Tab is read when the button is clicked, not when it is composed, so the unkeyed remembered
    // lambda still picks "task" on tab 0 and "event" on tab 1.
    if (getTab(tab) < 2) FloatingActionButton(onClick = remember { { createItem(selectedDate, space, tab, editor, if (getTab(tab) == 0) "task" else "event") } }) { Text("+", color = MaterialTheme.colorScheme.onPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
}
