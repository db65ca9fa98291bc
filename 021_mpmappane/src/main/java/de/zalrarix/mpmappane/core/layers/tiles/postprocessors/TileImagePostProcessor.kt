package de.zalrarix.mpmappane.core.layers.tiles.postprocessors

import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileSchemeSettings

/**
 * Changes a tile image after it is decoded and before it is cached, e.g. to tint or dim it. It
 * reads the pixels from the codec and sets the changed ones back.
 */
fun interface TileImagePostProcessor {
    fun process(tileImageCodec: TileImageCodec<*>, tileSchemeSettings: TileSchemeSettings, tileID: TileID)
}
