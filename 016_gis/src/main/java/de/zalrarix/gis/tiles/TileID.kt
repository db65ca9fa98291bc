package de.zalrarix.gis.tiles

/**
 * A tile by zoom level and column/row index; the row counts as the tile scheme does (from the top,
 * or from the bottom for TMS).
 */
data class TileID(val z: Int, val x: Int, val y: Int)
