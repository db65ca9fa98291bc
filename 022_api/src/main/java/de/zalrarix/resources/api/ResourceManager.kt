package de.zalrarix.resources.api

import de.zalrarix.resources.api.local.LocalResource

/**
 * Each load or loadAsync call is meant to be matched by an unload, since unload counts resource
 * availability.
 */
interface ResourceManager: ReadOnlyResourceDatabase {

    companion object {
        /**
         * Name of the JSON file that lists external resources.
         */
        const val EXTERNAL_RESOURCES_FILE_NAME = "external-resources.json"
        /**
         * synchronize reconciles the in-memory map with this file in both directions, and rebuilds
         * it from the files on disk if it is missing.
         */
        const val LOCAL_RESOURCES_FILE_NAME = "local-resources.json"
        /**
         * Default for autoDeflate in ResourceManagerFactory.create, so changing it affects every
         * caller that leaves that argument out.
         */
        const val DEFAULT_AUTO_DEFLATE = false
    }

    /**
     * Will first synchronize the local resources with the external ones, then remove files from
     * local storage not listed in external resources
     */
    fun purgeLocalResources()

    /**
     * Will synchronize what is in [localResourcesMap] with what is in
     * [LOCAL_RESOURCES_FILE_NAME] and vice-versa. If [LOCAL_RESOURCES_FILE_NAME] doesn't exist,
     * it will use the actual file state to generate the dataset
     */
    fun synchronize()

    /**
     * Tries to load the given [id]. If remote update check for it is required (just staled),
     * this will be done in background and the given [downloadProgress] will be passed over
     * @throws IllegalArgumentException if the given [id] does not exist
     * @throws IOException if anything IO related went wrong
     * @throws IllegalArgumentException if the checksum doesn't fit after download completed
     */
    fun loadAsync(id: String, downloadProgress: DownloadProgress)

    /**
     * Counterpart to [loadAsync] and [load], enables resource-available counting
     * @throws IllegalArgumentException if the given [id] does not exist
     */
    fun unload(id: String)

    /**
     * Loads the required resources (downloads them) and waits until they are available before returning
     * @throws IllegalArgumentException if the given [id] does not exist
     * @throws IOException if anything IO related went wrong
     * @throws IllegalArgumentException if the checksum doesn't fit after download completed
     */
    fun load(id: String)

    /**
     * Loads the required resources (downloads them) and waits until they are available before returning
     * and informing [downloadProgress] about the current state (1st-pass & possible 2nd if not ok)
     * @throws IllegalArgumentException if the given [id] does not exist
     * @throws IOException if anything IO related went wrong
     * @throws IllegalArgumentException if the checksum doesn't fit after download completed
     */
    fun load(id: String, downloadProgress: DownloadProgress)

    /**
     * Starts auto-update in background, will silently overwrite and match current external repo
     * against local repo every [checkIntervalSeconds] and run the [onChange] [Runnable]
     * if changes have been detected.
     * The filter gets applied to select certain resources. If the [checkIntervalSeconds] is less or
     * equal to 0, the already running auto-update will be disabled
     */
    fun silentlyAutoUpdateResources(
        checkIntervalSeconds: Long,
        updateFilter: KPredicate<LocalResource>,
        onChange: Runnable
    )
}
