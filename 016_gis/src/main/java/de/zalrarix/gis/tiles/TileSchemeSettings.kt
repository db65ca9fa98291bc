package de.zalrarix.gis.tiles

import de.zalrarix.gis.internal.proj.ProjectedBoundsImpl
import de.zalrarix.gis.proj.ProjectedBounds
import de.zalrarix.gis.proj.Projection
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln

/**
 * A tile scheme in a projection, with the tiles' pixel size, the display's dpi and the zoom level
 * in use.
 */
class TileSchemeSettings(
    val tileScheme: TileScheme,
    val projection: Projection,
    val tileWidthPixels: Int,
    val tileHeightPixels: Int,
    val dpi: Double = DEFAULT_DPI,
    val zoomLevel: Int = tileScheme.minZoomLevel,
) {
    fun withDPI(dpi: Double): TileSchemeSettings =
        TileSchemeSettings(tileScheme, projection, tileWidthPixels, tileHeightPixels, dpi, zoomLevel)

    fun withZoomLevel(zoomLevel: Int): TileSchemeSettings =
        TileSchemeSettings(tileScheme, projection, tileWidthPixels, tileHeightPixels, dpi, zoomLevel)

    /**
     * The coarsest level whose tile pixels are at most levelSwitchFactor times the size of a display
     * pixel at the map scale 1:scale, within the scheme's zoom range.
     */
    fun withBestZoomLevel(scale: Double, levelSwitchFactor: Double): TileSchemeSettings {
        val displayUnitsPerPixel = scale * METERS_PER_INCH / dpi
        val level0UnitsPerPixel = tileScheme.tileWidth(0) / tileWidthPixels
        val level = ceil(ln(level0UnitsPerPixel / (displayUnitsPerPixel * levelSwitchFactor)) / ln(2.0) - 1e-9)
        val zoom = if (level.isNaN()) tileScheme.minZoomLevel else
            level.coerceIn(tileScheme.minZoomLevel.toDouble(), tileScheme.maxZoomLevel.toDouble()).toInt()
        return withZoomLevel(zoom)
    }

    /**
     * The tiles of the current level that overlap the world box starting at (minX, minY).
     */
    fun getTileIDs(minX: Double, minY: Double, width: Double, height: Double): List<TileID> {
        val tw = tileScheme.tileWidth(zoomLevel)
        val th = tileScheme.tileHeight(zoomLevel)
        val countX = tileScheme.tileCountX(zoomLevel)
        val countY = tileScheme.tileCountY(zoomLevel)
        val x0 = floor((minX - tileScheme.minX) / tw).toInt().coerceIn(0, countX - 1)
        val x1 = floor((minX + width - tileScheme.minX) / tw).toInt().coerceIn(0, countX - 1)
        // Rows counted from the bottom here; flipped below unless the scheme is TMS.
        val r0 = floor((minY - tileScheme.minY) / th).toInt().coerceIn(0, countY - 1)
        val r1 = floor((minY + height - tileScheme.minY) / th).toInt().coerceIn(0, countY - 1)
        val ids = ArrayList<TileID>()
        for (row in r0..r1) {
            val y = if (tileScheme.tmsTileScheme) row else countY - 1 - row
            for (x in x0..x1) ids += TileID(zoomLevel, x, y)
        }
        return ids
    }

    /**
     * The world box a tile covers.
     */
    fun getTileBounds(tileID: TileID): ProjectedBounds {
        val tw = tileScheme.tileWidth(tileID.z)
        val th = tileScheme.tileHeight(tileID.z)
        val row = if (tileScheme.tmsTileScheme) tileID.y else tileScheme.tileCountY(tileID.z) - 1 - tileID.y
        val minX = tileScheme.minX + tileID.x * tw
        val minY = tileScheme.minY + row * th
        return ProjectedBoundsImpl(projection, minX, minY, minX + tw, minY + th)
    }

    companion object {
        const val DEFAULT_DPI = 96.0
        const val METERS_PER_INCH = 0.0254
    }
}
