/*
 * Base for tile data providers: format, nominal tile size and render scale are read from the
 * wrapped source on every access, not cached.
 */
package de.zalrarix.mpmappane.maps.internal.data

import de.zalrarix.mpmappane.maps.model.data.MapTileDataProvider
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource

abstract class AbstractMapTileDataProvider(protected val tileSource: MapTileSource) : MapTileDataProvider {
    override val format get() = tileSource.format
    override val nominalTileSize get() = tileSource.nominalTileSize
    override val intRenderScale get() = tileSource.intRenderScale
}
