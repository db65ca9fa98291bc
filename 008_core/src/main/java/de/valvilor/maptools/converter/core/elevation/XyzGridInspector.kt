/*
 * Scans an XYZ/CSV elevation text file once to check that its points form a complete, regular,
 * row-by-row grid, and describes that grid without keeping the Z values. inspect reads raw lines
 * through RandomAccessFile and decodes each one. It picks up a NoData line, skips blanks and
 * comments, and treats a non-numeric first data row as a header that maps the columns. Points are
 * grouped into rows by Y, and the byte offset of each row's first line is recorded so rows can be
 * read again later. After the scan it derives the steps and the half-cell-padded bounds, takes a
 * CRS from resolveSidecarCrs or assumes WGS 84 for lon/lat-ranged values, and projects the bounds
 * to geographic coordinates.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import java.io.RandomAccessFile
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.name
import kotlin.math.abs
import org.apache.sis.geometry.Envelopes
import org.apache.sis.geometry.GeneralEnvelope
import org.apache.sis.referencing.CommonCRS

internal object XyzGridInspector {
    /**
     * Throws on any departure from a complete grid of at least 2 × 2 points with equal spacing,
     * with a German message.
     */
    fun inspect(path: Path): XyzGridLayout {
        val source = path.toAbsolutePath().normalize()
        // Holds one entry per Y row: the file position where that row's first point line starts.
        val rowOffsets = ArrayList<Long>()
        val xValues = ArrayList<Double>()
        val yValues = ArrayList<Double>()
        var columns: XyzColumns? = null
        var numericRowSeen = false
        var noData: Double? = null
        var currentY: Double? = null
        var currentColumns = 0
        // Stays -1 until the first row closes. Until then, X values are collected; afterwards they
        // are only compared.
        var expectedColumns = -1
        var pointCount = 0L

        RandomAccessFile(source.toFile(), "r").use { input ->
            while (true) {
                // Read before readLine, so the stored offset points at the start of the line
                // rather than past it.
                val lineStart = input.filePointer
                val rawLine = input.readLine() ?: break
                val line = decodeLine(rawLine)
                if (line.isBlank()) continue
                // Checked before the '#' skip because the NoData pattern also accepts a leading
                // '#'.
                val parsedNoData = parseNoData(line)
                if (parsedNoData != null) {
                    noData = parsedNoData
                    continue
                }
                if (line.startsWith('#')) continue

                val tokens = tokenize(line)
                // A non-numeric first data line is treated as the column header
                if (!numericRowSeen) {
                    numericRowSeen = true
                    // Uses the default columns 0, 1, 2; only the first data line can become a
                    // header, and that header must name X, Y and Z columns.
                    val numericFirstRow = parsePoint(tokens, null)
                    if (numericFirstRow == null) {
                        columns = parseColumns(tokens)
                        continue
                    }
                }

                val point = parsePoint(tokens, columns)
                    ?: error("${source.name}: Eine XYZ/CSV-Zeile enthält keine gültigen X/Y/Z-Zahlen.")
                require(point.x.isFinite() && point.y.isFinite()) { "XYZ/CSV-Koordinaten müssen endlich sein." }

                // A Y that differs beyond the tolerance starts a new row. Closing the previous row
                // fixes expectedColumns the first time; for example, a first row of 3 points makes
                // every later row need 3.
                if (currentY == null || !point.y.nearlyEqual(currentY)) {
                    currentY?.let {
                        if (expectedColumns < 0) expectedColumns = currentColumns
                        require(currentColumns == expectedColumns) {
                            "Das XYZ/CSV-Raster besitzt unterschiedlich lange Zeilen."
                        }
                    }
                    currentY = point.y
                    currentColumns = 0
                    yValues += point.y
                    rowOffsets += lineStart
                }
                if (expectedColumns < 0) {
                    xValues += point.x
                } else {
                    // The point must fit within the first row's width and repeat that row's X at
                    // the same column index.
                    require(currentColumns < expectedColumns && point.x.nearlyEqual(xValues[currentColumns])) {
                        "Das XYZ/CSV-Raster ist nicht regelmäßig zeilenweise geordnet."
                    }
                }
                currentColumns += 1
                pointCount += 1
            }
        }

        // The last row is never closed inside the loop, so its length is checked here.
        require(pointCount > 0 && currentY != null) { "Die XYZ/CSV-Datei enthält keine Rasterpunkte." }
        if (expectedColumns < 0) expectedColumns = currentColumns
        require(currentColumns == expectedColumns) { "Die letzte XYZ/CSV-Rasterzeile ist unvollständig." }
        val width = expectedColumns
        val height = yValues.size
        require(width > 1 && height > 1) { "Das XYZ/CSV-Raster muss mindestens 2 × 2 Punkte enthalten." }
        require(pointCount == width.toLong() * height) { "Das XYZ/CSV-Raster enthält fehlende oder doppelte Punkte." }

        val stepX = xValues.regularStep("X")
        val stepY = yValues.regularStep("Y")
        // Points are treated as cell centres, so bounds extend half a step outward. For X values
        // 10, 20, 30 this gives 5 to 35. min/max and abs also cover descending steps.
        val minX = minOf(xValues.first(), xValues.last()) - kotlin.math.abs(stepX) / 2.0
        val maxX = maxOf(xValues.first(), xValues.last()) + kotlin.math.abs(stepX) / 2.0
        val minY = minOf(yValues.first(), yValues.last()) - kotlin.math.abs(stepY) / 2.0
        val maxY = maxOf(yValues.first(), yValues.last()) + kotlin.math.abs(stepY) / 2.0

        val sidecar = resolveSidecarCrs(source)
        // Without a sidecar CRS, the padded bounds must fall within longitude and latitude ranges,
        // or inspection fails.
        val sourceCrs = sidecar?.value ?: run {
            check(minX >= -180.0 && maxX <= 180.0 && minY >= -90.0 && maxY <= 90.0) {
                "Projizierte XYZ/CSV-Koordinaten benötigen eine gleichnamige .prj-Datei."
            }
            CommonCRS.WGS84.normalizedGeographic()
        }
        val sourceEnvelope = GeneralEnvelope(sourceCrs).apply {
            setRange(0, minX, maxX)
            setRange(1, minY, maxY)
        }
        // Converts the bounds to lon/lat. When the source is already WGS 84, the CRS does not
        // change.
        val sphericalEnvelope = Envelopes.transform(sourceEnvelope, CommonCRS.WGS84.normalizedGeographic())
        return XyzGridLayout(
            path = source,
            width = width,
            height = height,
            firstX = xValues.first(),
            firstY = yValues.first(),
            xStep = stepX,
            yStep = stepY,
            rowOffsets = rowOffsets.toLongArray(),
            noDataValue = noData,
            sourceCrs = sourceCrs,
            crsName = sidecar?.metadataName ?: "EPSG:4326 · WGS 84",
            geographicBounds = GeoBounds(
                west = sphericalEnvelope.getMinimum(0),
                south = sphericalEnvelope.getMinimum(1),
                east = sphericalEnvelope.getMaximum(0),
                north = sphericalEnvelope.getMaximum(1),
            ),
            headerColumns = columns,
        )
    }

    /**
     * A line from RandomAccessFile.readLine, which gives one char per byte, read as UTF-8 where
     * its bytes are UTF-8, else as they are (Latin-1); surrounding whitespace and a leading byte
     * order mark are stripped.
     */
    internal fun decodeLine(rawLine: String): String {
        // Turns the one-char-per-byte string back into its bytes and decodes them as UTF-8. A
        // replacement character marks bytes that are not valid UTF-8, in which case the raw text
        // is kept.
        val utf8Line = String(rawLine.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        return (if ('\uFFFD' in utf8Line) rawLine else utf8Line).trim().trimStart('\uFEFF')
    }

    internal fun tokenize(line: String): List<String> {
        // Runs of commas, semicolons and whitespace merge into one separator, so an empty field
        // yields no token.
        return line.trim().split(TOKEN_SEPARATOR).filter { it.isNotBlank() }
    }

    internal fun parsePoint(tokens: List<String>, columns: XyzColumns?): XyzPoint? {
        val map = columns ?: XyzColumns(0, 1, 2)
        val required = maxOf(map.x, map.y, map.z)
        // Returns null when there are too few tokens for the highest mapped index or when any
        // mapped token is not a number.
        if (tokens.size <= required) return null
        val x = tokens[map.x].toDoubleOrNull() ?: return null
        val y = tokens[map.y].toDoubleOrNull() ?: return null
        val z = tokens[map.z].toDoubleOrNull() ?: return null
        return XyzPoint(x, y, z)
    }

    private fun parseColumns(tokens: List<String>): XyzColumns {
        // Header names are matched without regard to case; when several columns match, the first
        // one wins.
        val normalized = tokens.map { it.trim().lowercase(Locale.ROOT) }
        return XyzColumns(
            x = normalized.indexOfFirst { it in X_COLUMNS }.requiredColumn("X-/Längengrad"),
            y = normalized.indexOfFirst { it in Y_COLUMNS }.requiredColumn("Y-/Breitengrad"),
            z = normalized.indexOfFirst { it in Z_COLUMNS }.requiredColumn("Z-/Höhen"),
        )
    }

    /**
     * "nodata = -9999" gives -9999.0, a NoData line with a non-numeric value fails, and any other
     * line gives null.
     */
    private fun parseNoData(line: String): Double? = NODATA_LINE.matchEntire(line)?.groupValues?.get(1)
        ?.toDoubleOrNull()
        ?: if (NODATA_LINE.matches(line)) error("Der XYZ/CSV-NoData-Wert ist ungültig.") else null

    private fun List<Double>.regularStep(axis: String): Double {
        require(size > 1)
        // The step comes from the first two values and may be negative, for example when Y
        // descends. Every consecutive difference must then match it within the tolerance.
        val step = this[1] - this[0]
        require(step.isFinite() && step != 0.0) { "Die $axis-Koordinaten besitzen keine Rasterweite." }
        zipWithNext().forEach { (left, right) ->
            require((right - left).nearlyEqual(step)) { "Die $axis-Koordinaten sind nicht regelmäßig verteilt." }
        }
        return step
    }

    private fun Double.nearlyEqual(other: Double): Boolean {
        // The tolerance is relative, but never below an absolute 1e-9. For example, 1000.0 and
        // 1000.0000005 differ by 5e-7, which is within 1000 × 1e-9, so they count as equal.
        val scale = maxOf(1.0, abs(this), abs(other))
        return abs(this - other) <= scale * 1e-9
    }

    /**
     * indexOfFirst returns -1 for a missing header name, and that turns into an error here.
     */
    private fun Int.requiredColumn(label: String): Int = takeIf { it >= 0 }
        ?: error("In der XYZ/CSV-Kopfzeile fehlt die $label-Spalte.")

    private val TOKEN_SEPARATOR = Regex("[,;\\s]+")
    private val NODATA_LINE = Regex("""(?i)^#?\s*(?:nodata|no_data|nodata_value)\s*(?:=|:|\s)\s*([^\s]+)\s*$""")
    private val X_COLUMNS = setOf("x", "lon", "lng", "longitude", "easting", "rechtswert")
    private val Y_COLUMNS = setOf("y", "lat", "latitude", "northing", "hochwert")
    private val Z_COLUMNS = setOf("z", "elevation", "height", "hoehe", "höhe")
}
