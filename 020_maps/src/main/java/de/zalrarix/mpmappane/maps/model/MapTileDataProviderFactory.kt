package de.zalrarix.mpmappane.maps.model

import de.zalrarix.mpmappane.maps.model.data.MapTileDataProvider
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource

/**
 * Maps a tile source to the provider that serves its tile data, or returns null.
 */
interface MapTileDataProviderFactory {
    fun getMapTileDataProvider(tileSource: MapTileSource): MapTileDataProvider?
}
