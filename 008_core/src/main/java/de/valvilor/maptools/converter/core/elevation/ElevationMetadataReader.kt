/*
 * Reads grid metadata for elevation files: geographic bounds, grid size, a resolution in metres, a
 * no-data value and a CRS name. Each raster format has its own reader: HGT uses the file name and
 * file size, ASCII grid the leading key/value lines, DTED a fixed-width header, and GeoTIFF an
 * Apache SIS data store. XYZ and LAS/LAZ are handled by their inspectors. Degree spacings are
 * turned into metres on a sphere. For GeoTIFF, up to 128 × 128 sampled values also feed a check
 * for a no-data correction.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.ElevationMetadata
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFormat
import java.awt.image.Raster
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.name
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.apache.sis.storage.Aggregate
import org.apache.sis.storage.DataStores
import org.apache.sis.storage.GridCoverageResource

object ElevationMetadataReader {
    /**
     * Formats outside the listed elevation types fail through error(), which throws
     * IllegalStateException.
     */
    fun read(source: Path, format: InputFormat): ElevationMetadata = when(format) {
        InputFormat.ELEVATION_HGT -> readHgt(source)
        InputFormat.ELEVATION_ASC -> readAsciiGrid(source)
        InputFormat.ELEVATION_DTED -> readDted(source)
        InputFormat.ELEVATION_GEOTIFF -> readGeoTiff(source)
        InputFormat.ELEVATION_XYZ -> XyzGridInspector.inspect(source).metadata
        InputFormat.ELEVATION_LAS, InputFormat.ELEVATION_LAZ -> PointCloudInspector.inspect(source).metadata
        else -> error("${format.displayName} ist kein Höhendatenformat.")
    }

    private fun readHgt(source: Path): ElevationMetadata {
        val match = HGT_NAME.matchEntire(source.name)
            ?: throw IllegalStateException("HGT-Dateinamen müssen dem Schema N50E008.hgt entsprechen.")
        // The name gives the south-west corner, and S or W makes it negative, so S12W077.hgt
        // yields south -12.0 and west -77.0; the tile always spans one degree.
        val south = match.groupValues[2].toDouble() * if (match.groupValues[1].equals("S", true)) -1.0 else 1.0
        val west = match.groupValues[4].toDouble() * if (match.groupValues[3].equals("W", true)) -1.0 else 1.0
        val size = Files.size(source)
        // Samples are 2 bytes each, so the byte count must be even and not zero.
        require(size > 0L && size % 2L == 0L) { "Die HGT-Dateigröße ist ungültig." }
        val samples = size / 2L
        // The grid must be square with a known side, e.g. 25,934,402 bytes → 12,967,201 samples →
        // 3601 × 3601; anything else fails the next check.
        val dimension = sqrt(samples.toDouble()).roundToInt()
        require(dimension.toLong() * dimension == samples && dimension in HGT_DIMENSIONS) {
            "Die HGT-Datei muss ein Raster mit 1201 × 1201 oder 3601 × 3601 Werten enthalten."
        }
        // With 1/(dimension - 1) degrees between samples, the first and last samples lie on the
        // tile edges, e.g. 3601 → 1/3600 degree.
        return ElevationMetadata(GeoBounds(west, south, west + 1.0, south + 1.0), dimension, dimension, latitudeDegreesToMeters(1.0 / (dimension - 1)), -32_768.0, "EPSG:4326")
    }

    private fun readAsciiGrid(source: Path): ElevationMetadata {
        val values = linkedMapOf<String, String>()
        Files.newBufferedReader(source, StandardCharsets.US_ASCII).use { reader ->
            repeat(16) {
                val line = reader.readLine() ?: return@repeat
                val parts = line.trim().split(Regex("\\s+"), limit = 2)
                // Keys are lowercased, so NCOLS and ncols match, and a later duplicate key
                // overwrites an earlier one.
                if (parts.size == 2) values[parts[0].lowercase(Locale.ROOT)] = parts[1].trim()
            }
        }
        val width = requireInt(values, "ncols")
        val height = requireInt(values, "nrows")
        val cellSize = requireDouble(values, "cellsize")
        require(width > 1 && height > 1 && cellSize > 0.0) { "Der ASCII-Grid-Header ist ungültig." }
        // A corner value wins; otherwise the centre is moved by half a cell, e.g. xllcenter 7.0
        // with cellsize 0.5 gives west 6.75.
        val west = values["xllcorner"]?.toDoubleOrNull() ?: requireDouble(values, "xllcenter") - cellSize / 2.0
        val south = values["yllcorner"]?.toDoubleOrNull() ?: requireDouble(values, "yllcenter") - cellSize / 2.0
        val east = west + width * cellSize
        val north = south + height * cellSize
        // The bounds must lie within longitude -180..180 and latitude -90..90, with west < east
        // and south < north, so projected values such as an easting of 500000 are rejected.
        require(west in -180.0..<east && east <= 180.0 && south in -90.0..<north && north <= 90.0) {
            "Das ASCII Grid benötigt geografische WGS84-Koordinaten; projizierte Raster folgen in einem späteren Block."
        }
        // The cell size is taken as degrees of latitude for the metre resolution, and a missing or
        // unparsable NODATA_value gives null.
        return ElevationMetadata(GeoBounds(west, south, east, north), width, height, latitudeDegreesToMeters(cellSize), values["nodata_value"]?.toDoubleOrNull(), "EPSG:4326")
    }

    private fun readDted(source: Path): ElevationMetadata {
        val header = ByteArray(DTED_UHL_SIZE)
        // Exactly 80 header bytes must be available, otherwise the read fails.
        Files.newInputStream(source).use { input -> require(input.readNBytes(header, 0, header.size) == header.size) { "Der DTED-UHL-Header fehlt." } }
        require(String(header, 0, 3, StandardCharsets.US_ASCII) == "UHL") { "Ungültiger DTED-UHL-Header." }
        val west = parseDtedAngle(header, 4)
        val south = parseDtedAngle(header, 12)
        // Intervals are divided by 36,000 to get degrees, e.g. 0030 → 1/1200 degree.
        val lonInterval = asciiNumber(header, 20, 4) / 36_000.0
        val latInterval = asciiNumber(header, 24, 4) / 36_000.0
        val width = asciiNumber(header, 47, 4).roundToInt()
        val height = asciiNumber(header, 51, 4).roundToInt()
        require(width > 1 && height > 1 && lonInterval > 0.0 && latInterval > 0.0) { "Die DTED-Rasterangaben sind ungültig." }
        // Each column record holds 2 bytes per latitude point plus 8 + 4 bytes of overhead, e.g.
        // height 1201 → 2414 bytes; with width 1201 the file needs at least 3428 + 1201 × 2414 =
        // 2,902,642 bytes.
        val recordSize = 8L + height * 2L + 4L
        val expectedSize = DTED_DATA_OFFSET + width * recordSize
        require(Files.size(source) >= expectedSize) { "Die DTED-Datei ist unvollständig: erwartet werden mindestens $expectedSize Byte." }
        // The posts start on the south-west corner, so the extent covers (count - 1) intervals in
        // each direction.
        val bounds = GeoBounds(west, south, west + lonInterval * (width - 1), south + latInterval * (height - 1))
        // The coarser of the two intervals is used as the resolution.
        return ElevationMetadata(bounds, width, height, latitudeDegreesToMeters(max(lonInterval, latInterval)), -32_767.0, "EPSG:4326")
    }

    private fun readGeoTiff(source: Path): ElevationMetadata {
        // The store may itself be a coverage, or an aggregate whose first grid coverage component
        // is used.
        DataStores.open(source.toFile()).use { store ->
            val resource = when (store) {
                is GridCoverageResource -> store
                is Aggregate -> store.components().filterIsInstance<GridCoverageResource>().firstOrNull()
                else -> null
            } ?: throw IllegalStateException("Die GeoTIFF-Datei enthält kein Höhenraster.")
            requireDeferredTileLoading(resource)
            // Only single-band rasters pass, so RGB or other multi-band images are rejected.
            require(resource.sampleDimensions.size == 1) {
                "Das GeoTIFF enthält ${resource.sampleDimensions.size} Kanäle und ist ein Bildraster, kein einkanaliges Höhenmodell."
            }
            val geometry = resource.gridGeometry
            val extent = geometry.extent
            val width = extent.getSize(0).toInt()
            val height = extent.getSize(1).toInt()
            require(width > 1 && height > 1) { "Das GeoTIFF-Höhenraster ist leer." }
            val spatialReference = resolveGeoTiffSpatialReference(source, geometry)
            val geographic = spatialReference.geographicEnvelope()
            // Axis 0 of the geographic envelope is used as longitude and axis 1 as latitude.
            val bounds = GeoBounds(geographic.getMinimum(0), geographic.getMinimum(1), geographic.getMaximum(0), geographic.getMaximum(1))
            // The longitude spacing per pixel shrinks with the cosine of the middle latitude, e.g.
            // at 60° a degree counts half as many metres as a degree of latitude.
            val horizontalResolution = longitudeDegreesToMeters(
                (bounds.east - bounds.west) / width,
                (bounds.north + bounds.south) / 2.0
            )
            val verticalResolution = latitudeDegreesToMeters((bounds.north - bounds.south) / height)
            // No-data comes from the band background, then the GeoTIFF tag, then the GDAL sidecar.
            val tiffTags = readGeoTiffTags(source)
            // Optional.orElse(null) turns a missing band background into null, so the next source
            // is tried.
            val noData = resource.sampleDimensions.firstOrNull()?.background?.orElse(null)?.toDouble()
                ?: tiffTags?.noDataValue
                ?: readGdalAuxMetadata(source)?.noDataValue
            // The correction needs the sample range from the TIFF tags; any failure leaves it unset.
            val elevationNoDataCorrection = try {
                val minimum = tiffTags?.minimumSampleValue
                val maximum = tiffTags?.maximumSampleValue
                // Without both the minimum and maximum sample tags no correction is attempted, and
                // no sampling happens.
                if (minimum == null || maximum == null) {
                    null
                } else {
                    detectAdjacentNoDataCorrection(noData, minimum, maximum, sampleGeoTiffRows(resource))
                }
            } catch (e: Exception) {
                null
            }
            // The coarser of the two resolutions is reported.
            return ElevationMetadata(bounds, width, height, max(horizontalResolution, verticalResolution), noData, spatialReference.crs.metadataName, elevationNoDataCorrection)
        }
    }

    /**
     * Reads an evenly spread grid of at most 128 × 128 samples, one raster row at a time.
     */
    private fun sampleGeoTiffRows(resource: GridCoverageResource): DoubleArray {
        val geometry = resource.gridGeometry
        val extent = geometry.extent
        val width = extent.getSize(0).toInt()
        val height = extent.getSize(1).toInt()
        val sampleColumns = minOf(NODATA_SAMPLE_COLUMNS, width)
        val sampleRows = minOf(NODATA_SAMPLE_ROWS, height)
        val values = DoubleArray(sampleColumns * sampleRows)
        var valueIndex = 0

        for (sampleRow in 0 until sampleRows) {
            // Each sample sits at the middle of an equal strip, e.g. height 1000 with 128 rows
            // gives offsets 3 for row 0 and 996 for row 127; when height is below 128 every row is
            // read once.
            val yOffset = (((sampleRow + 0.5) * height) / sampleRows).toInt().coerceIn(0, height - 1)
            val gridY = extent.getLow(1) + yOffset
            val rowExtent = extent.withRange(1, gridY, gridY)
            // Only a one-row subgrid is requested, so each read loads a single raster row and not
            // the whole grid.
            val rowDomain = geometry.derive().subgrid(rowExtent).build()
            // forConvertedValues(true) yields values after the band's sample conversion, not the
            // stored packed integers.
            val coverage = resource.read(rowDomain, 0).forConvertedValues(true)
            val coverageExtent = coverage.gridGeometry.extent
            val image = coverage.render(null)
            // The rendered image may have its own origin, so grid coordinates are shifted by the
            // coverage's low corner into image coordinates.
            val imageY = image.minY + (gridY - coverageExtent.getLow(1)).toInt()

            // Only the most recently used tile is kept.
            var cachedTileX = Int.MIN_VALUE
            var cachedTileY = Int.MIN_VALUE
            var cachedTile: Raster? = null

            for (sampleColumn in 0 until sampleColumns) {
                val xOffset = (((sampleColumn + 0.5) * width) / sampleColumns).toInt().coerceIn(0, width - 1)
                val gridX = extent.getLow(0) + xOffset
                val imageX = image.minX + (gridX - coverageExtent.getLow(0)).toInt()
                // Floor division keeps tile indices correct when the pixel lies left of the tile
                // grid offset.
                val tileX = kotlin.math.floor((imageX - image.tileGridXOffset).toDouble() / image.tileWidth).toInt()
                val tileY = kotlin.math.floor((imageY - image.tileGridYOffset).toDouble() / image.tileHeight).toInt()
                // Neighbouring samples in a row usually share a tile, so getTile is called only
                // when the tile changes.
                if (tileX != cachedTileX || tileY != cachedTileY) {
                    cachedTile = image.getTile(tileX, tileY)
                    cachedTileX = tileX
                    cachedTileY = tileY
                }
                // Values are stored row by row, sampleColumns per row, from band 0.
                values[valueIndex++] = checkNotNull(cachedTile).getSampleDouble(imageX, imageY, 0)
            }
        }

        return values
    }

    private fun requireInt(values: Map<String, String>, key: String): Int =
        values[key]?.toIntOrNull() ?: throw IllegalStateException("Im ASCII-Grid-Header fehlt '$key'.")

    private fun requireDouble(values: Map<String, String>, key: String): Double =
        values[key]?.toDoubleOrNull() ?: throw IllegalStateException("Im ASCII-Grid-Header fehlt '$key'.")

    private fun parseDtedAngle(bytes: ByteArray, offset: Int): Double {
        val value = String(bytes, offset, 8, StandardCharsets.US_ASCII)
        // The 8 characters are read as 3 for degrees, 2 for minutes, 2 for seconds and a
        // hemisphere letter, e.g. 0083000E → 8.5.
        val degrees = value.substring(0, 3).trim().toDoubleOrNull() ?: throw IllegalStateException("Ungültige DTED-Koordinate.")
        val minutes = value.substring(3, 5).trim().toDoubleOrNull() ?: throw IllegalStateException("Ungültige DTED-Koordinate.")
        val seconds = value.substring(5, 7).trim().toDoubleOrNull() ?: throw IllegalStateException("Ungültige DTED-Koordinate.")
        val unsigned = degrees + minutes / 60.0 + seconds / 3_600.0
        // Only S and W negate the value; any other letter leaves it positive.
        return when (value[7]) { 'S', 'W' -> -unsigned; else -> unsigned }
    }

    private fun asciiNumber(bytes: ByteArray, offset: Int, length: Int): Double =
        String(bytes, offset, length, StandardCharsets.US_ASCII).trim().toDoubleOrNull()
            ?: throw IllegalStateException("Ungültiger Zahlenwert im DTED-UHL-Header.")

    /**
     * A spherical model is used, so one degree of latitude has the same length everywhere.
     */
    private fun latitudeDegreesToMeters(degrees: Double): Double = degrees * SPHERICAL_METERS_PER_DEGREE

    private fun longitudeDegreesToMeters(degrees: Double, latitude: Double): Double =
        degrees * SPHERICAL_METERS_PER_DEGREE * cos(latitude * PI / 180.0)

    /**
     * Matching ignores case, e.g. n50e008.HGT is accepted, and the whole name must match.
     */
    private val HGT_NAME = Regex("""(?i)^([NS])(\d{2})([EW])(\d{3})\.hgt$""")
    private val HGT_DIMENSIONS = setOf(1_201, 3_601)
    private const val DTED_UHL_SIZE = 80
    /**
     * Byte offset where the DTED column records begin; used only for the minimum-size check.
     */
    private const val DTED_DATA_OFFSET = 3_428L
    /**
     * Caps the no-data sample grid; smaller rasters use their full width and height instead.
     */
    private const val NODATA_SAMPLE_COLUMNS = 128
    private const val NODATA_SAMPLE_ROWS = 128
}
