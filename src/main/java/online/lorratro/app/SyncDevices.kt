/*
 * Runs the repository sync and lets any exception reach the caller.
 */
package online.lorratro.app

internal suspend fun syncDevices(repo: Repository) {
    repo.sync()
}
