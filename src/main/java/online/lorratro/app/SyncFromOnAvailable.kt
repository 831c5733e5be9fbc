/*
 * Suspending call that runs repository.sync() and returns its result unchanged.
 */
package online.lorratro.app

suspend fun syncFromOnAvailable(repository: Repository) = repository.sync()
