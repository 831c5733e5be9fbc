package online.lorratro.app

/**
 * Saves item unchanged, discarding the Boolean that save returns.
 */
internal suspend fun saveItem(repo: Repository, item: Item) {
    repo.save(item)
}
