package de.zalrarix.mpmappane.maps.internal.data

import de.zalrarix.mpmappane.maps.model.data.MapTileDataProvider
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource

/**
 * Format, tile size and render scale always come straight from the tile source.
 */
abstract class AbstractMapTileDataProvider(protected val tileSource: MapTileSource) : MapTileDataProvider {
    override fun getFormat() = tileSource.format
    override fun getNominalTileSize() = tileSource.nominalTileSize
    override fun getIntRenderScale() = tileSource.intRenderScale
}
