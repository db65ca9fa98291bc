package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.tiles.TileID
import kotlin.math.max
import kotlin.math.min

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
            val corners = listOf(
                tileBounds.minX to tileBounds.minY,
                tileBounds.minX to tileBounds.maxY,
                tileBounds.maxX to tileBounds.maxY,
                tileBounds.maxX to tileBounds.minY
            ).map { (x, y) ->
                mappingInfo.currentProjection.toProjectedCoordinate(mappingInfo.tileProjection.toGeoCoordinate(x, y))
            }
            var minX = Double.MAX_VALUE
            var minY = Double.MAX_VALUE
            var maxX = -Double.MAX_VALUE
            var maxY = -Double.MAX_VALUE
            for (c in corners) {
                minX = min(minX, c.x)
                minY = min(minY, c.y)
                maxX = max(maxX, c.x)
                maxY = max(maxY, c.y)
            }
            apply(minX, minY, maxX - minX, maxY - minY)
        }
    }

    /**
     * Places the image on the projected rectangle with lower-left corner ([x0], [y0]) and the
     * given width and height, in the map's projected units.
     */
    abstract fun apply(x0: Double, y0: Double, prjWidth: Double, prjHeight: Double)
}
