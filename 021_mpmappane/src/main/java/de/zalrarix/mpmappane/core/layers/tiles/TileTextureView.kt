package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.tiles.TileID

/**
 * The view of one tile image on the map, placed by the [MappingInfo] it was last given.
 */
interface TileTextureView {
    val tileID: TileID

    fun setMapping(mappingInfo: MappingInfo)
}
