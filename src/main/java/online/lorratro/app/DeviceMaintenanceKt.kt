package online.lorratro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Target of the download button below.
 */
const val ANDROID_DOWNLOAD = "https://downloads.example/telechargements/android.html"

@Composable
fun RemoteMaintenanceSettings() {
    val context = LocalContext.current

    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Diagnostic et mises à jour")
            // Keep in step with the appVersion sent by DeviceMaintenance.payload.
            Text("LorraTro 0.1.28-preview")
            // This text states when device and alarm state is shared, so it should change along
            // with how DeviceMaintenance.report is triggered.
            Text(
                "L’état de LorraTro et des alarmes est partagé avec les appareils de ton compte à chaque contact. " +
                        "En veille, le prochain contact dépend d’Android."
            )
            // Opens the download page with a view intent from the composition's context.
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(ANDROID_DOWNLOAD))
                    )
                }
            ) {
                Text("Télécharger la nouvelle version")
            }
            Text(
                "Télécharge la nouvelle version puis valide son installation sur ce " +
                        "téléphone. Tes rappels et ton compte sont conservés."
            )
        }
    }
}
