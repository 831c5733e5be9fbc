/*
 * Suspending wrapper returning repository.sync()'s result; call it from a coroutine.
 */
package online.lorratro.app

suspend fun syncFromSave(repository: Repository) = repository.sync()
