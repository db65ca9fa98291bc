/*
 * Samples elevations from a text XYZ/CSV grid whose layout was checked beforehand. Each WGS84
 * point is projected into the source CRS and snapped to the nearest column and row. That row is
 * then read from the file by seeking to its stored offset, parsed, and checked against the
 * expected coordinates. The last row read is cached, and sampling is synchronized because the file
 * position and the cache are shared. Closing releases the file.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import org.apache.sis.geometry.DirectPosition2D
import org.apache.sis.referencing.CRS
import org.apache.sis.referencing.CommonCRS

class XyzElevationSource internal constructor(
    private val layout: XyzGridLayout,
) : ElevationSource {
    private val file = RandomAccessFile(layout.path.toFile(), "r")
    private val wgs84ToSource = CRS.findOperation(
        CommonCRS.WGS84.normalizedGeographic(),
        layout.sourceCrs,
        null,
    ).mathTransform
    private var cachedRow = -1
    private var cachedValues = DoubleArray(0)

    override val bounds: GeoBounds = layout.geographicBounds
    /**
     * Uses the coarser of the two axes: a 2° by 1° box on a 100 × 50 grid gives max(0.02, 0.02) =
     * 0.02.
     */
    override val cellSizeDegrees: Double = max(
        (bounds.east - bounds.west) / layout.width,
        (bounds.north - bounds.south) / layout.height,
    )

    @Synchronized
    override fun sample(longitude: Double, latitude: Double): Double? {
        val projected = wgs84ToSource.transform(
            DirectPosition2D(longitude, latitude),
            null,
        )
        // Rounds to the nearest grid node; with firstX 500 and xStep 10, x 514 gives 1.4, which
        // becomes column 1.
        val column = ((projected.getOrdinate(0) - layout.firstX) / layout.xStep).roundToInt()
        val row = ((projected.getOrdinate(1) - layout.firstY) / layout.yStep).roundToInt()
        if (column !in 0 until layout.width || row !in 0 until layout.height) return null
        if (row != cachedRow) loadRow(row)
        val value = cachedValues[column]
        // Non-finite values and the layout's no-data value are reported as null.
        return value.takeUnless {
            !it.isFinite() || layout.noDataValue != null && it == layout.noDataValue
        }
    }

    private fun loadRow(row: Int) {
        file.seek(layout.rowOffsets[row])
        val values = DoubleArray(layout.width)
        var column = 0
        while (column < layout.width) {
            val raw = file.readLine()
                ?: error("Die XYZ/CSV-Rasterzeile ist unvollständig.")
            val line = XyzGridInspector.decodeLine(raw)
            // Blank and comment lines do not count as grid values
            if (line.isBlank() || line.startsWith('#')) continue
            val point = XyzGridInspector.parsePoint(XyzGridInspector.tokenize(line), layout.headerColumns)
                ?: error("Ungültiger XYZ/CSV-Rasterwert.")
            val expectedX = layout.firstX + column * layout.xStep
            val expectedY = layout.firstY + row * layout.yStep
            // The tolerance is relative to the expected value but never below 1e-9 absolute, so a
            // file changed since inspection is rejected instead of yielding shifted heights.
            require(abs(point.x - expectedX) <= max(1.0, abs(expectedX)) * 1.0e-9) {
                "Die XYZ/CSV-X-Koordinate wurde seit der Prüfung verändert."
            }
            require(abs(point.y - expectedY) <= max(1.0, abs(expectedY)) * 1.0e-9) {
                "Die XYZ/CSV-Y-Koordinate wurde seit der Prüfung verändert."
            }
            values[column++] = point.z
        }
        cachedValues = values
        cachedRow = row
    }

    override fun close() {
        file.close()
    }
}
