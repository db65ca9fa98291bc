package de.zalrarix.resources.api

/*
 * Updates the local resource repository, like [ResourceManager.synchronize] but for this
 * single purpose
 */
interface ResourceRepoUpdater {
    /**
     * Narrower contract for code that only needs the repository refreshed.
     */
    fun updateRepo()
}
