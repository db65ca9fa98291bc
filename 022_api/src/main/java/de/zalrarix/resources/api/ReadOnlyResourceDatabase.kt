package de.zalrarix.resources.api

import de.zalrarix.resources.api.local.LocalResource

/**
 * Read access to local-resource state and a change listener; ResourceManager adds the operations
 * that change it.
 */
interface ReadOnlyResourceDatabase {
    /**
     * Will return the current state of local resources
     * @return the current state of the local-resources database
     */
    fun getLocalResourcesMap(): Map<String, LocalResource>

    /**
     * If set, this will be called on all changes made to the local resources. May be null to remove
     * the listener
     */
    fun setOnResourceMapChange(onResourceMapChange: KConsumer<Map<String, LocalResource>>?)

}
