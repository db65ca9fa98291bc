/*
 * Creates a resource manager bound to a remote resource list and a local directory.
 */
package de.zalrarix.resources.api

interface ResourceManagerFactory {
    /**
     * Leaving out autoDeflate uses ResourceManager.DEFAULT_AUTO_DEFLATE, which is false.
     */
    fun create(
        externalResourcesUrl: String,
        localResourcesDir: String,
        autoDeflate: Boolean = ResourceManager.DEFAULT_AUTO_DEFLATE
    ): ResourceManager
}
