/*
 * Suspends on repository.sync() and hands back whatever that call returns.
 */
package online.lorratro.app

suspend fun syncFromUndoShared(repository: Repository) =
    repository.sync()
