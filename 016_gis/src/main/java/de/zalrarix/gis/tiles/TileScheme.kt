package de.zalrarix.gis.tiles

/**
 * A pyramid of tiles over the world box [minX, maxX] x [minY, maxY] of a projection: level 0 holds
 * numTilesX x numTilesY tiles, each further level doubles both. Rows count from the top, or from
 * the bottom when tmsTileScheme is set.
 */
class TileScheme(
    val minX: Double,
    val maxX: Double,
    val minY: Double,
    val maxY: Double,
    val numTilesX: Int,
    val numTilesY: Int,
    val minZoomLevel: Int,
    val maxZoomLevel: Int,
    val tmsTileScheme: Boolean,
) {
    init {
        require(maxX > minX && maxY > minY) { "Empty tile scheme extent." }
        require(numTilesX > 0 && numTilesY > 0) { "Tile counts must be positive." }
        require(minZoomLevel in 0..maxZoomLevel) { "Zoom range invalid: $minZoomLevel..$maxZoomLevel" }
    }

    fun tileCountX(zoomLevel: Int): Int = numTilesX shl zoomLevel

    fun tileCountY(zoomLevel: Int): Int = numTilesY shl zoomLevel

    fun tileWidth(zoomLevel: Int): Double = (maxX - minX) / tileCountX(zoomLevel)

    fun tileHeight(zoomLevel: Int): Double = (maxY - minY) / tileCountY(zoomLevel)
}
