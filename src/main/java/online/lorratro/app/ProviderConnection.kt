/*
 * One linked calendar provider's connection on one device, with a derived alert flag and a label.
 */
package online.lorratro.app

data class ProviderConnection(
    val id: String,
    val provider: String,
    val label: String,
    val state: String,
    val deviceId: String,
    val deviceName: String,
    val deviceStatus: String,
    val stale: Boolean,
) {
    /**
     * True only for an active device whose state is "reconnect" or "attention".
     */
    val needsAttention: Boolean get() = deviceStatus == "active" && state in listOf("reconnect", "attention")
    /**
     * Unknown states, including "attention", read "Connexion à vérifier".
     */
    val description: String get() = when (state) {
        "connected" -> "Connecté"
        "offline" -> "Hors connexion · nouvel essai automatique"
        "reconnect" -> "Autorisation à renouveler"
        "disabled" -> "Désactivé volontairement"
        else -> "Connexion à vérifier"
    }
}
