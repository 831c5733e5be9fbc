/*
 * Delegates straight to repository.sync(), suspending until it completes, returning its result.
 */
package online.lorratro.app

suspend fun syncFromSync(repository: Repository) = repository.sync()
