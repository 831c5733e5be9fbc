package online.lorratro.app

import org.json.JSONObject

/**
 * Wraps the dark choice in JSON under "appearance" and saves it.
 */
internal suspend fun saveAppearance(repo: Repository, selectedDark: Boolean) {
    repo.save(SharedPreferences.item("appearance", JSONObject().put("dark", selectedDark)))
}
