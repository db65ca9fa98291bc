package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.gis.tiles.TileID
import de.zalrarix.mpmappane.core.layers.tiles.AbstractTileTextureViewManager

/**
 * useDoubleBuffer is passed unchanged to the base class.
 */
class VCTileTextureViewManager(useDoubleBuffer: Boolean) : AbstractTileTextureViewManager<VCTileTextureView>(useDoubleBuffer) {
    override fun doAdd(textureView: VCTileTextureView) {
        TODO("Not yet implemented")
    }

    override fun doRemove(textureView: VCTileTextureView?) {
        TODO("Not yet implemented")
    }

    override fun doClear() {
        TODO("Not yet implemented")
    }

    override fun createTextureView(tileID: TileID, image: Any): VCTileTextureView {
        TODO("Not yet implemented")
    }

}
