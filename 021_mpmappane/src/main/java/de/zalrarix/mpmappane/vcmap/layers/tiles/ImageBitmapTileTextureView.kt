package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.gis.tiles.TileID
import de.zalrarix.mpmappane.core.layers.tiles.AbstractRectangularImageTileTextureView
import de.zalrarix.mpmappane.core.layers.tiles.MappingInfo
import de.zalrarix.mpmappane.vcgraphics.VCImage

class ImageBitmapTileTextureView(
    tileID: TileID,
    mappingInfo: MappingInfo,
    val image: VCImage
) : AbstractRectangularImageTileTextureView(tileID), VCTileTextureView {

    /**
     * The mapping is set at construction, so every view carries one from the start.
     */
    init {
        setMapping(mappingInfo)
    }

    override fun apply(x0: Double, y0: Double, prjWidth: Double, prjHeight: Double) {
        TODO("Not yet implemented")
    }

}
