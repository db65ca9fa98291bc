/*
 * Reads elevations from a text raster whose header gives size, lower-left origin, cell size and an
 * optional no-data value. The constructor parses the header, computes the bounds and records the
 * byte offset of every data row. Sample then maps a coordinate to a cell and reads values from one
 * cached, parsed row of the open file, which close releases.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds

import java.io.RandomAccessFile
import java.nio.file.Path
import java.util.Locale

import kotlin.math.floor

private class AsciiGridElevationSource(path: Path) : ElevationSource {
    private val file = RandomAccessFile(path.toFile(), "r")
    private val width: Int
    private val height: Int
    private val cellSize: Double
    private val noData: Double?
    private val rowOffsets: LongArray

    override val bounds: GeoBounds
    override val cellSizeDegrees: Double
        get() = cellSize
    private var cachedRow = -1
    private var cachedValues = DoubleArray(0)

    init {
        try {
        val header = HashMap<String, String>()
        var dataStart = -1L
        // Header scanning stops at the first non-blank line whose first word is not a known key,
        // and that line's start offset marks where the data rows begin.
        while (true) {
            val start = file.filePointer
            val line = file.readLine() ?: break
            val parts = line.trim().split(Regex("\\s+"), limit = 2)
            if (parts.size == 2 && parts[0].lowercase(Locale.ROOT) in HEADER_KEYS) {
                header[parts[0].lowercase(Locale.ROOT)] = parts[1].trim()
            } else if (line.isNotBlank()) {
                dataStart = start
                break
            }
        }
        width = header.int("ncols")
        height = header.int("nrows")
        cellSize = header.double("cellsize")
        // Centre coordinates are moved back half a cell; for example, xllcenter 10.0 with cellsize
        // 0.5 gives west 9.75.
        val west = header["xllcorner"]?.toDoubleOrNull() ?: (header.double("xllcenter") - cellSize / 2.0)
        val south = header["yllcorner"]?.toDoubleOrNull() ?: (header.double("yllcenter") - cellSize / 2.0)
        noData = header["nodata_value"]?.toDoubleOrNull()
        bounds = GeoBounds(west, south, west + width * cellSize, south + height * cellSize)
        require(dataStart >= 0) { "Das ASCII Grid enthält keine Rasterwerte." }
        rowOffsets = LongArray(height)
        file.seek(dataStart)
        // This only checks that enough rows exist; the number of values in a row is checked when
        // sample loads that row.
        repeat(height) { row ->
            rowOffsets[row] = file.filePointer
            file.readLine() ?: throw IllegalArgumentException("Das ASCII Grid enthält zu wenige Rasterzeilen.")
        }
        } catch (e: Throwable) {
            file.close()
            throw e
        }
    }

    /**
     * Synchronized because every call shares the file pointer and the cached row.
     */
    @Synchronized
    override fun sample(longitude: Double, latitude: Double): Double? {
        // Rows count down from the north edge, and points outside the bounds are clamped to the
        // nearest edge cell; for example, west 9.75, cellsize 0.5 and longitude 10.6 give column
        // 1.
        val column = floor((longitude - bounds.west) / cellSize).toInt().coerceIn(0, width - 1)
        val row = floor((bounds.north - latitude) / cellSize).toInt().coerceIn(0, height - 1)
        if (row != cachedRow) {
            file.seek(rowOffsets[row])
            cachedValues = requireNotNull(file.readLine())
                .trim()
                .split(Regex("\\s+"))
                .map(String::toDouble)
                .toDoubleArray()
            require(cachedValues.size == width) { "Eine ASCII-Grid-Zeile besitzt nicht $width Werte." }
            cachedRow = row
        }
        val value = cachedValues[column]
        // Non-finite values and the header's no-data value yield null; without a no-data entry,
        // only non-finite values do.
        return value.takeIf { it.isFinite() && it != noData }
    }

    override fun close() = file.close()

    /**
     * A missing or unparsable key fails with IllegalStateException.
     */
    private fun Map<String, String>.int(key: String): Int =
        checkNotNull(get(key)?.toIntOrNull()) { "Im ASCII-Grid-Header fehlt '$key'." }

    private fun Map<String, String>.double(key: String): Double =
        checkNotNull(get(key)?.toDoubleOrNull()) { "Im ASCII-Grid-Header fehlt '$key'." }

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
