/*
 * Reads elevations from an ASCII grid file on demand. The constructor parses header keys up to the
 * first data line, derives the bounds and records each row's byte offset without parsing any
 * values. sample maps a coordinate to a cell and parses only that row, keeping it cached for later
 * lookups in the same row.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import java.io.RandomAccessFile
import java.nio.file.Path
import kotlin.math.floor

internal class AsciiGridElevationSource(path: Path) : ElevationSource {
    private val file = RandomAccessFile(path.toFile(), "r")
    private val width: Int
    private val height: Int
    private val cellSize: Double
    override val bounds: GeoBounds
    private val noData: Double?
    private val rowOffsets: LongArray
    /**
     * Index of the row held in cachedValues. The value -1 means nothing is cached yet, so the
     * first sample always reads a row.
     */
    private var cachedRow = -1
    private var cachedValues = DoubleArray(0)
    override val cellSizeDegrees: Double get() = cellSize

    init {
        try {
        val headers = mutableMapOf<String, String>()
        var firstDataLineOffset = -1L
        while (true) {
            val offset = file.filePointer
            val line = file.readLine() ?: break
            val parts = line.trim().split(Regex("\\s+"), limit = 2)
            val key = parts.firstOrNull()?.lowercase()
            // A line counts as a header only with a known key and a value. Any other non-blank
            // line starts the data, and its offset is kept so it can be re-read.
            if (parts.size == 2 && key in HEADER_KEYS) {
                headers[requireNotNull(key)] = parts[1].trim()
            } else if (line.isNotBlank()) {
                firstDataLineOffset = offset
                break
            }
        }
        width = headers.requireInt("ncols")
        height = headers.requireInt("nrows")
        cellSize = headers.requireDouble("cellsize")
        // A corner coordinate takes priority. A center coordinate is shifted back by half a cell,
        // so xllcenter 10.5 with cellsize 1 gives west 10.0.
        val west = headers["xllcorner"]?.toDoubleOrNull()
            ?: (headers.requireDouble("xllcenter") - cellSize / 2.0)
        val south = headers["yllcorner"]?.toDoubleOrNull()
            ?: (headers.requireDouble("yllcenter") - cellSize / 2.0)
        noData = headers["nodata_value"]?.toDoubleOrNull()
        bounds = GeoBounds(west, south, west + width * cellSize, south + height * cellSize)
        require(firstDataLineOffset >= 0) { "Das ASCII Grid enthält keine Rasterwerte." }
        rowOffsets = LongArray(height)
        file.seek(firstDataLineOffset)
        // Offsets are stored top to bottom, so row 0 is the northernmost line. A file with fewer
        // lines than nrows fails here.
        for (row in 0 until height) {
            rowOffsets[row] = file.filePointer
            require(file.readLine() != null) { "Das ASCII Grid enthält zu wenige Rasterzeilen." }
        }
        } catch (e: Throwable) {
            file.close()
            throw e
        }
    }

    @Synchronized
    override fun sample(longitude: Double, latitude: Double): Double? {
        val column = floor((longitude - bounds.west) / cellSize).toInt().coerceIn(0, width - 1)
        // Rows count down from the north edge. Points outside the grid are clamped to the nearest
        // edge cell instead of being rejected.
        val row = floor((bounds.north - latitude) / cellSize).toInt().coerceIn(0, height - 1)
        if (row != cachedRow) {
            file.seek(rowOffsets[row])
            val values = requireNotNull(file.readLine()).trim().split(Regex("\\s+")).map { it.toDouble() }.toDoubleArray()
            require(values.size == width) { "Eine ASCII-Grid-Zeile besitzt nicht $width Werte." }
            cachedValues = values
            cachedRow = row
        }
        val value = cachedValues[column]
        // NaN, infinities and values equal to the declared nodata value all yield null.
        return value.takeIf { it.isFinite() && (noData == null || value != noData) }
    }

    override fun close() = file.close()

    private fun Map<String, String>.requireInt(key: String): Int =
        this[key]?.toIntOrNull() ?: error("Im ASCII-Grid-Header fehlt '$key'.")

    private fun Map<String, String>.requireDouble(key: String): Double =
        this[key]?.toDoubleOrNull() ?: error("Im ASCII-Grid-Header fehlt '$key'.")

    private companion object {
        val HEADER_KEYS = setOf(
            "ncols",
            "nrows",
            "xllcorner",
            "yllcorner",
            "xllcenter",
            "yllcenter",
            "cellsize",
            "nodata_value",
        )
    }
}
