/*
 * Keeps the tile texture views in a list and draws them all, in insertion order, under one lock.
 * createTextureView needs the manager's mappingInfo to be set: if it is null, the !! throws. It
 * also needs the image to be a VCImage, or the cast throws ClassCastException.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.gis.raster.Viewport
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.mpmappane.core.layers.tiles.AbstractTileTextureViewManager
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCImage

class VCTileTextureViewManager(useDoubleBuffer: Boolean) : AbstractTileTextureViewManager<VCTileTextureView>(useDoubleBuffer) {
    /** The views in drawing order: a view added later is drawn over earlier ones. */
    private val textureViews = mutableListOf<VCTileTextureView>()

    override fun doAdd(textureView: VCTileTextureView) {
        textureViews += textureView
    }

    override fun doRemove(textureView: VCTileTextureView?) {
        // A null view removes nothing. Otherwise only the first equal entry is removed.
        textureViews -= textureView ?: return
    }

    override fun doClear() {
        textureViews.clear()
    }

    override fun createTextureView(tileID: TileID, image: Any): VCTileTextureView {
        return ImageBitmapTileTextureView(tileID, mappingInfo!!, image as VCImage)
    }

    /**
     * Holds this manager's monitor for the whole pass, so another synchronized call on it waits
     * until every view is drawn.
     */
    @Synchronized
    fun render(mapDrawScope: VCDrawScope, viewport: Viewport, globalAlpha: Double) {
        textureViews.forEach { it.render(mapDrawScope, viewport, globalAlpha) }
    }

}
