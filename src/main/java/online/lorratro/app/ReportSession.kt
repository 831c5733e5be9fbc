/*
 * Reports a session through the repository's maintenance object, also passing its store.
 */
package online.lorratro.app

suspend fun reportSession(repository: Repository, session: Session) = repository.maintenance.report(session, repository.store)
