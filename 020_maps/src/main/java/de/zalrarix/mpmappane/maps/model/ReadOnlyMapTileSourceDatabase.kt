package de.zalrarix.mpmappane.maps.model

import de.zalrarix.mpmappane.maps.model.sources.MapTileSource

/**
 * Looks up tile sources by id, names a default id, and also builds data providers.
 */
interface ReadOnlyMapTileSourceDatabase: MapTileDataProviderFactory {
    val ids: Set<String>
    val defaultId: String
    fun getMapTileSource(id: String): MapTileSource
}
