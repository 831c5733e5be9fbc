package online.lorratro.app

import org.json.JSONObject

object SharedPreferences {
  /**
   * Any name other than the first two maps to the same fixed id.
   */
  fun id(name: String): String = when (name) {
    "appearance" -> "1b92b7f0-ef9e-4a25-a809-7cf653c49b01"
    "calendarVisibility" -> "1b92b7f0-ef9e-4a25-a809-7cf653c49b03"
    else -> "1b92b7f0-ef9e-4a25-a809-7cf653c49b02"
  }
  /**
   * A missing or unparseable value yields null.
   */
  fun value(items: List<Item>, name: String): JSONObject? =
    items.firstOrNull { it.kind == "preference" && !it.deleted && it.id == id(name) }
      ?.let { runCatching { JSONObject(it.payload.getString("value")) }.getOrNull() }
  /**
   * The fixed id means every write for a name targets the same record.
   */
  fun item(name: String, value: JSONObject) =
    Item(id(name), "preference", JSONObject().put("title", if (name == "appearance") "Apparence" else "Catégories").put("setting", name).put("value", value.toString()))
}
