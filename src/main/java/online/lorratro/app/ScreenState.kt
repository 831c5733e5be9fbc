/*
 * Screen snapshot with read-only fields; defaults mean no session, no items, zero pending, offline
 * and not syncing.
 */
package online.lorratro.app

data class ScreenState(
    val session: Session? = null,
    val items: List<Item> = emptyList(),
    val pending: Int = 0,
    val syncing: Boolean = false,
    val status: String = "Connexion à LorraTro",
    val error: String? = null,
    val online: Boolean = false,
    val lastSyncedAt: Long? = null,
    val accessStatus: String = "active"
)
