package online.lorratro.app

import org.json.JSONObject

/** A refusal of the VPS: its HTTP status, its JSON body and a French message shown as is. */
class ApiError(val code: Int, val json: JSONObject) : Exception(
    json.optString("message").ifBlank {
        when (code) {
            401 -> "Session expirée · reconnecte-toi"
            409 -> "Cet élément a changé sur un autre appareil."
            423 -> "Appareil suspendu"
            else -> "Demande refusée par le VPS ($code)"
        }
    }
)
