package online.lorratro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun Login(
    state: ScreenState,
    repo: Repository,
    modifier: Modifier = Modifier,
) {
    // Evaluated only when Login first enters composition, so the "Changer d'appareil" button
    // reflects the identity stored at that moment, not later changes to it.
    val alreadyHadIdentity = remember { !repo.identity.value.isNullOrEmpty() }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var create by remember { mutableStateOf(false) }
    var invite by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Text(
                "d\u00e9clic",
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (create) "Cr\u00e9e ton identit\u00e9 Lorratro."
                else "Connecte ton identit\u00e9 Lorratro.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This offline banner shows whenever state.connected is false, in either mode.
            if (!state.connected) {
                Spacer(Modifier.height(10.dp))
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                ) {
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            "Espace Lorratro hors ligne",
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onTertiaryContainer,
                        )
                        Text(
                            "Connecte le t\u00e9l\u00e9phone au Wi-Fi de brousse, puis relance la connexion.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onTertiaryContainer,
                        )
                    }
                }
            }
        }
        item {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email Lorratro") },
                placeholder = { Text("moi@service.example") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Mot de passe (\u2265 10)") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The invite field exists only in create mode. Its text is kept when switching back, but
        // connect and the enable check then ignore it.
        if (create) {
            item {
                OutlinedTextField(
                    value = invite,
                    onValueChange = { invite = it },
                    label = { Text("Code d'invitation (\u2265 12)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrect = false,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both mode buttons share one row at equal weight. Each is highlighted by whether
                // create matches its mode.
                Button(
                    onClick = { create = false },
                    enabled = !state.syncing,
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (!create) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (!create) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                ) { Text("J'ai d\u00e9j\u00e0") }
                Button(
                    onClick = { create = true },
                    enabled = !state.syncing,
                    modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (create) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (create) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                ) { Text("Cr\u00e9er un compte") }
            }
        }
        if (alreadyHadIdentity) {
            item {
                TextButton(
                    onClick = { repo.preferences.edit().clear().commit() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Changer d'appareil") }
            }
        }
        item {
            // Enabled only when not syncing, the email has an '@', the password has at least 10
            // characters and, in create mode only, the invite code has at least 12. A 9-character
            // password keeps it disabled. The field labels show the same 10 and 12, so change them
            // together.
            Button(
                onClick = {
                    scope.launch {
                        try {
                            // Trim runs before trimEnd so surrounding spaces don't shield a
                            // trailing slash; every trailing slash goes, e.g. " host.example// "
                            // becomes "host.example". A null or blank identity falls back to the
                            // default sync host.
                            val base = repo.identity.value?.trim()?.trimEnd('/')
                                ?.ifEmpty { "https://sync.service.example" }
                                ?: "https://sync.service.example"
                            // The mode is read when the coroutine runs. The mode buttons are
                            // disabled while syncing, so it cannot change during a request.
                            if (create) {
                                // Email and invite code are trimmed but the password is sent
                                // exactly as typed, so leading or trailing spaces stay part of it.
                                repo.createIdentity(base, email.trim(), password, invite.trim())
                            } else {
                                repo.connect(base, email.trim(), password)
                            }
                        } catch (e: Throwable) {
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.syncing &&
                    email.contains('@') &&
                    password.length >= 10 &&
                    (!create || invite.length >= 12),
            ) {
                // The label follows state.syncing first, so "Connexion…" shows in both modes while
                // a request is in flight.
                Text(if (state.syncing) "Connexion\u2026" else if (create) "Cr\u00e9er mon compte" else "Se connecter")
            }
        }
    }
}
