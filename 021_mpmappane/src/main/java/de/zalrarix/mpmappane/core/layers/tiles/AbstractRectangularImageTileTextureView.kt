package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.tiles.TileID

/**
 * A tile view that shows its image as an axis-parallel rectangle in the map's projected
 * coordinates. With incompatible projections the rectangle is the box around the reprojected
 * tile corners.
 */
abstract class AbstractRectangularImageTileTextureView(override val tileID: TileID) : TileTextureView {

    var mappingInfo: MappingInfo? = null
        private set

    override fun setMapping(mappingInfo: MappingInfo) {
        this.mappingInfo = mappingInfo
        val settings = mappingInfo.tileSchemeSettings
        val tileBounds = settings.getTileBounds(tileID)
        if (mappingInfo.hasCompatibleProjections()) {
            apply(tileBounds.minX, tileBounds.minY, tileBounds.maxX - tileBounds.minX, tileBounds.maxY - tileBounds.minY)
        } else {
            val box = tileBounds.reprojectedBox(mappingInfo.tileProjection, mappingInfo.currentProjection)
            apply(box.minX, box.minY, box.width, box.height)
        }
    }

    /**
     * Places the image on the projected rectangle with lower-left corner ([x0], [y0]) and the
     * given width and height, in the map's projected units.
     */
    abstract fun apply(x0: Double, y0: Double, prjWidth: Double, prjHeight: Double)
}
