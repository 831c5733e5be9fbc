package online.lorratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
private fun Login(repo: Repository, state: ScreenState, initialInvitation: String) {
    val scope = rememberCoroutineScope()
    // This state lives in plain remember, not rememberSaveable, so it is lost when the activity is
    // recreated.
    var create by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The invitation is seeded from initialInvitation only once. remember has no key, so a later
    // initialInvitation is ignored and the user's edits are kept.
    var invitation by remember { mutableStateOf(initialInvitation) }

    // imePadding keeps the lower fields and the button reachable above the soft keyboard.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        item { Text(text = "LorraTro", fontSize = 36.sp, fontWeight = FontWeight.Bold, color = Accent) }
        item {
            // Switches between signing in and creating an account
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each toggle is disabled while its mode is already active and while state.loading
                // is true, so the mode can't change during a request.
                TextButton(onClick = { create = false }, enabled = create && !state.loading) {
                    Text("Se connecter")
                }
                TextButton(onClick = { create = true }, enabled = !create && !state.loading) {
                    Text("Créer un compte")
                }
            }
        }
        item {
            Text(
                text = if (create) "Créer mon compte" else "Retrouver mon LorraTro",
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium
            )
        }
        item {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Courriel") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
        }
        item {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mot de passe") },
                supportingText = {
                    if (create) {
                        Text("10 caractères minimum")
                    }
                },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
        }
        // The invitation field exists only in create mode, but its value survives toggling.
        if (create) {
            item {
                OutlinedTextField(
                    value = invitation,
                    onValueChange = { invitation = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Code d’accompagnement") },
                    supportingText = { Text(text = "Transmis par votre personne accompagnante") },
                    singleLine = true
                )
            }
        }
        item {
            // The button is disabled whenever state.loading is true, matching the toggles.
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = { scope.launch {
                // The mode string follows the toggle. The invitation is sent in both modes, so
                // text typed before switching back to sign-in still goes with a login request.
                val result = repo.authenticate(email, password, if (create) "create" else "login", invitation)
                val g = result.session
                // A null session means failure. A null error falls back to the generic message, so
                // the user always gets some feedback.
                if (g != null) {
                    state.signedIn(g)
                } else {
                    state.message = result.error ?: "Connexion impossible"
                }
                } },
                enabled = !state.loading
            ) {
                Text(text = if (create) "Créer et se connecter" else "Se connecter")
            }
        }
        if (create) {
            item {
                Text(
                    text = "Ce lien LorraTro vous est envoyé par courriel. Vous devez recevoir ce lien de votre personne accompagnante. Les coordonnées de l’accompagnement ne sont pas demandées pour cette création de compte.\n\nVotre personne accompagnante peut voir seulement les réunions planifiées pour vous. Vos documents, notes d’usage et consommations restent privés.\n\nLes paramètres de notification et la version de travail de la session sont préparés lors de la création du compte.",
                    color = Muted
                )
            }
        }
        item {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = "Créer un compte",
                color = Accent,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}
