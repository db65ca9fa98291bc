package de.zalrarix.gis.internal.geo

import de.zalrarix.gis.geo.GeoidHeightModel
import de.zalrarix.gis.util.normalizedLatitude
import de.zalrarix.gis.util.normalizedValue360
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * EGM96 geoid heights, read from a grid in the plain text GRD layout: a header
 * `south north west east dLat dLon` (degrees), then the heights in meters row by row from north to
 * south, each row from west to east. Heights between grid points are interpolated bilinearly;
 * longitudes wrap when the grid spans all 360 degrees.
 */
internal object EGM96GeoidHeightModelImpl : GeoidHeightModel {

    private class Grid(
        val south: Double, val north: Double, val west: Double, val east: Double,
        val dLat: Double, val dLon: Double, val rows: Int, val cols: Int, val heights: DoubleArray,
    )

    @Volatile
    private var grid: Grid? = null

    fun initialize(data: ByteArray) {
        val numbers = data.decodeToString().trim().split(Regex("\\s+")).map { it.toDouble() }
        require(numbers.size >= 6) { "Geoid grid header incomplete." }
        val (south, north, west, east, dLat) = numbers
        val dLon = numbers[5]
        require(north > south && east > west && dLat > 0 && dLon > 0) { "Geoid grid header invalid." }
        val rows = ((north - south) / dLat).roundToInt() + 1
        val cols = ((east - west) / dLon).roundToInt() + 1
        require(numbers.size - 6 == rows * cols) {
            "Geoid grid holds ${numbers.size - 6} heights, header expects ${rows * cols}."
        }
        grid = Grid(south, north, west, east, dLat, dLon, rows, cols, numbers.subList(6, numbers.size).toDoubleArray())
    }

    override fun getGeoidHeight(lonDeg: Double, latDeg: Double): Double {
        val g = grid ?: throw IllegalStateException("EGM96 geoid grid not initialized.")
        val lat = normalizedLatitude(latDeg)
        val wraps = g.east - g.west >= 360.0
        val lon = if (wraps) g.west + normalizedValue360(lonDeg - g.west) else lonDeg
        require(lat in g.south..g.north && lon in g.west..g.east) { "Outside the geoid grid: $lonDeg, $latDeg" }

        val r = (g.north - lat) / g.dLat
        val c = (lon - g.west) / g.dLon
        val r0 = floor(r).toInt().coerceAtMost(g.rows - 2).coerceAtLeast(0)
        val c0 = floor(c).toInt().coerceAtMost(g.cols - 2).coerceAtLeast(0)
        val fr = r - r0
        val fc = c - c0
        fun h(row: Int, col: Int) = g.heights[row * g.cols + col]
        val top = h(r0, c0) * (1 - fc) + h(r0, c0 + 1) * fc
        val bottom = h(r0 + 1, c0) * (1 - fc) + h(r0 + 1, c0 + 1) * fc
        return top * (1 - fr) + bottom * fr
    }
}
