/*
 * Asks the repository for a device diagnostic and increments retry on success. Other failures show
 * one fixed message instead of the exception text.
 */
package online.lorratro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun requestDiagnostic(
    repo: Repository,
    device: JSONObject,
    retry: MutableIntState,
    error: MutableState<String?>
) {
    try {
        repo.requestDiagnostic(device.getString("id"))
        retry.intValue++
    } catch (exception: CancellationException) {
        throw exception // fin normale de la coroutine : ne pas afficher une fausse erreur
    } catch (_: Exception) {
        error.value = "Demande de diagnostic impossible."
    }
}
