package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.gis.raster.Viewport
import de.zalrarix.mpmappane.core.layers.tiles.TileTextureView
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope

/**
 * A tile view that draws itself through a [VCDrawScope].
 */
interface VCTileTextureView : TileTextureView {
    fun render(mapDrawScope: VCDrawScope, viewport: Viewport, globalAlpha: Double)
}
