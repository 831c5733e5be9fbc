package online.lorratro.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.launch

// Main screen content: login without a session, the workspace when access is active,
// the device access screen otherwise, plus the error dialog while an error is set.
@Composable
private fun LorraTroContent(repo: Repository, initialInvitation: String, prefs: android.content.SharedPreferences, appearanceScope: kotlinx.coroutines.CoroutineScope, state: State<ScreenState>, dark: MutableState<Boolean>) {
    // A missing session is checked first, so login shows whatever the access status.
    if ((currentState(state).session == null)) {
        Login(repo, currentState(state), initialInvitation)
    } else if ((currentState(state).accessStatus == "active")) {
        Workspace(repo, currentState(state), isDark(dark), toggleTheme = {
            val next = !isDark(dark)
            setDark(dark, next)
            prefs.edit().putBoolean("dark", isDark(dark)).apply()
            // The value is taken before launching so the sync uses the choice made here
            val selectedDark = isDark(dark)
            appearanceScope.launch {
                appearanceSync(repo, selectedDark)
            }
        }
        )
    } else {
        // Any access status other than "active", including none, lands here while a session
        // exists.
        DeviceAccessScreen(repo)
    }
    // Drawn over whichever screen was chosen above; dismissing it and pressing OK both clear the
    // error, which hides the dialog.
    currentState(state).error?.let {
        AlertDialog(
            onDismissRequest = { repo.clearError() },
            confirmButton = {
                TextButton(onClick = { repo.clearError() }) { Text("OK") }
            },
            title = { Text("Erreur") },
            text = { Text(it) }
        )
    }
}
