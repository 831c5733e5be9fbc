/*
 * Sends one control action for a device and reports the outcome through the caller's Compose
 * state. Success clears the selection and increments retry. Any failure other than cancellation
 * stores a message, and acting is reset in every case.
 */
package online.lorratro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun controlDevice(
    repo: Repository,
    device: JSONObject,
    action: String,
    selected: MutableState<Pair<JSONObject, String>?>,
    retry: MutableIntState,
    actionError: MutableState<String?>,
    acting: MutableState<Boolean>
) {
    try {
        repo.controlDevice(device.getString("id"), action)
        // These run only after the call returns without throwing, so the selection survives a
        // failed action.
        selected.value = null
        retry.intValue++
    } catch (exception: CancellationException) {
        throw exception // fin normale de la coroutine : ne pas afficher une fausse erreur
    } catch (exception: Exception) {
        actionError.value = exception.message ?: "Action non effectuée. Réessaie."
    } finally {
        acting.value = false
    }
}
