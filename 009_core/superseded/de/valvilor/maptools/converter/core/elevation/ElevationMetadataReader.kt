/*
 * Reads only header or size information of an elevation raster and turns it into
 * ElevationMetadata: geographic bounds, grid size, approximate cell size in meters, no-data value
 * and a CRS description. read dispatches on the input format to one reader per format. HGT takes
 * everything from its file name and byte size, ASCII Grid from its text header, DTED from the
 * fixed 80-byte UHL record, and GeoTIFF through an Apache SIS data store. The helpers at the end
 * convert angular spacing with a fixed 111,320 m per degree. Invalid input raises
 * IllegalStateException or IllegalArgumentException with German messages.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.ElevationMetadata
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFormat

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

import kotlin.io.path.bufferedReader
import kotlin.io.path.inputStream
import kotlin.io.path.name
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt

import org.apache.sis.geometry.Envelopes
import org.apache.sis.referencing.CommonCRS
import org.apache.sis.storage.Aggregate
import org.apache.sis.storage.DataStores
import org.apache.sis.storage.GridCoverageResource

object ElevationMetadataReader {
    fun read(source: Path, format: InputFormat): ElevationMetadata =
        when (format) {
            InputFormat.ELEVATION_HGT -> readHgt(source)
            InputFormat.ELEVATION_ASC -> readAsciiGrid(source)
            InputFormat.ELEVATION_DTED -> readDted(source)
            InputFormat.ELEVATION_GEOTIFF -> readGeoTiff(source)
            else -> error("${format.displayName} ist kein Höhendatenformat.")
        }

    private fun readHgt(source: Path): ElevationMetadata {
        // The file name gives the tile's south-west corner, and the tile spans one degree each
        // way; S and W make the value negative, so S12W077 gives latitude -12 and longitude -77.
        val match = HGT_NAME.matchEntire(source.name)
            ?: error("HGT-Dateinamen müssen dem Schema N50E008.hgt entsprechen.")
        val latitude = match.groupValues[2].toDouble() * if (
            match.groupValues[1].equals(
                other = "S",
                ignoreCase = true
            )
        ) -1.0 else 1.0
        val longitude = match.groupValues[4].toDouble() * if (
            match.groupValues[3].equals(
                other = "W",
                ignoreCase = true
            )
        ) -1.0 else 1.0
        val fileSize = Files.size(source)
        // The file is a bare list of 16-bit samples, so an empty or odd-sized file is rejected.
        require(fileSize > 0
            && fileSize % Short.SIZE_BYTES == 0L) { "Die HGT-Dateigröße ist ungültig." }
        val samples = fileSize / Short.SIZE_BYTES
        // The rounded root is checked by squaring it back; 2,884,802 bytes give 1,442,401 samples
        // and a dimension of 1201, and 25,934,402 bytes give 3601.
        val dimension = sqrt(samples.toDouble()).roundToInt()
        require(dimension.toLong() * dimension == samples && dimension in HGT_DIMENSIONS) {
            "Die HGT-Datei muss ein Raster mit 1201 × 1201 oder 3601 × 3601 Werten enthalten."
        }
        return ElevationMetadata(
            bounds = GeoBounds(longitude, latitude, longitude + 1.0, latitude + 1.0),
            width = dimension,
            height = dimension,
            cellSizeMeters = latitudeDegreesToMeters(1.0 / (dimension - 1)),
            noDataValue = -32768.0,
            sourceCrsDescription = "EPSG:4326"
        )
    }

    private fun readAsciiGrid(source: Path): ElevationMetadata {
        // Keys are stored lowercased so header names match regardless of case; a repeated key
        // keeps its last value.
        val values = linkedMapOf<String, String>()
        source.bufferedReader(charset = StandardCharsets.US_ASCII).use { reader ->
            repeat(times = 16) {
                val line = reader.readLine() ?: return@repeat
                val parts = line.trim().split(
                    regex = "\\s+".toRegex(),
                    limit = 2
                )
                if (parts.size == 2) {
                    values[parts[0].lowercase(locale = Locale.ROOT)] = parts[1].trim()
                }
            }
        }
        val width = values.requireInt("ncols")
        val height = values.requireInt("nrows")
        val cellSize = values.requireDouble("cellsize")
        require(width > 1 && height > 1 && cellSize > 0.0) {
            "Der ASCII-Grid-Header ist ungültig."
        }
        // A corner value wins over a center value; a center is moved back half a cell, so
        // xllcenter 8.0 with cellsize 0.5 gives west 7.75.
        val west = values["xllcorner"]?.toDoubleOrNull()
            ?: (values.requireDouble("xllcenter") - cellSize / 2.0)
        val south = values["yllcorner"]?.toDoubleOrNull()
            ?: (values.requireDouble("yllcenter") - cellSize / 2.0)
        // The extent covers whole cells: 100 columns of 0.01° span exactly one degree.
        val east = west + width * cellSize
        val north = south + height * cellSize
        // The half-open ranges also require west < east and south < north; projected coordinates
        // in meters fall outside these bounds and are rejected.
        require(
            west in -180.0..< east
                && east <= 180.0
                && south in -90.0..< north && north <= 90.0
        ) {
            "Das ASCII Grid benötigt geografische WGS84-Koordinaten; projizierte Raster folgen in einem späteren Block."
        }
        return ElevationMetadata(
            bounds = GeoBounds(west, south, east, north),
            width = width,
            height = height,
            cellSizeMeters = latitudeDegreesToMeters(cellSize),
            noDataValue = values["nodata_value"]?.toDoubleOrNull(),
            sourceCrsDescription = "EPSG:4326"
        )
    }

    private fun readDted(source: Path): ElevationMetadata {
        val header = ByteArray(DTED_UHL_SIZE)
        source.inputStream().use { input ->
            require(input.readNBytes(header, 0, header.size) == header.size) { "Der DTED-UHL-Header fehlt." }
        }
        require(String(header, 0, 3, StandardCharsets.US_ASCII) == "UHL") {
            "Ungültiger DTED-UHL-Header."
        }
        // Angles use the fixed DDDMMSSH layout at offsets 4 and 12. Intervals at offsets 20 and 24
        // are in tenths of arc-seconds, so 30 gives 3″ = 1/1200°.
        val west = parseDtedAngle(header, 4)
        val south = parseDtedAngle(header, 12)
        val longitudeInterval = asciiNumber(header, 20, 4) / 36_000.0
        val latitudeInterval = asciiNumber(header, 24, 4) / 36_000.0
        val width = asciiNumber(header, 47, 4).roundToInt()
        val height = asciiNumber(header, 51, 4).roundToInt()
        require(width > 1 && height > 1 && longitudeInterval > 0.0 && latitudeInterval > 0.0) {
            "Die DTED-Rasterangaben sind ungültig."
        }
        // Each record holds one column: 8 leading bytes, height 16-bit samples and 4 trailing
        // bytes. For 1201 × 1201 that is 2,414 bytes per record and at least 2,902,642 bytes in
        // total.
        val dataRecordSize = 8L + height * Short.SIZE_BYTES + 4L
        val expectedSize = DTED_DATA_OFFSET + width * dataRecordSize
        require(Files.size(source) >= expectedSize) {
            "Die DTED-Datei ist unvollständig: erwartet werden mindestens $expectedSize Byte."
        }
        return ElevationMetadata(
            bounds = GeoBounds(
                west = west,
                south = south,
                east = west + longitudeInterval * (width - 1),
                north = south + latitudeInterval * (height - 1)
            ),
            width = width,
            height = height,
            cellSizeMeters = latitudeDegreesToMeters(maxOf(longitudeInterval, latitudeInterval)),
            noDataValue = -32767.0,
            sourceCrsDescription = "EPSG:4326"
        )
    }

    private fun readGeoTiff(source: Path): ElevationMetadata =
        DataStores.open(source.toFile()).use { store ->
            val coverage = when (store) {
                is GridCoverageResource -> store
                is Aggregate -> store.components().filterIsInstance<GridCoverageResource>().firstOrNull()
                else -> null
            } ?: error("Die GeoTIFF-Datei enthält kein Höhenraster.")
            val geometry = coverage.gridGeometry
            val extent = geometry.extent
            val width = extent.getSize(0).toInt()
            val height = extent.getSize(1).toInt()
            require(width > 1 && height > 1) { "Das GeoTIFF-Höhenraster ist leer." }
            // The envelope is transformed to longitude-first WGS84, so axis 0 is longitude and
            // axis 1 is latitude below.
            val geographicEnvelope = Envelopes.transform(
                geometry.envelope,
                CommonCRS.WGS84.normalizedGeographic()
            )
            val bounds = GeoBounds(
                west = geographicEnvelope.getMinimum(0),
                south = geographicEnvelope.getMinimum(1),
                east = geographicEnvelope.getMaximum(0),
                north = geographicEnvelope.getMaximum(1)
            )
            // Longitude spacing shrinks with the cosine of the middle latitude, and the larger of
            // the two resolutions becomes the cell size.
            val horizontalResolution = longitudeDegreesToMeters(
                degrees = (bounds.east - bounds.west) / width,
                latitudeDegrees = (bounds.north + bounds.south) / 2.0
            )
            val verticalResolution = latitudeDegreesToMeters(
                degrees = (bounds.north - bounds.south) / height
            )
            ElevationMetadata(
                bounds = bounds,
                width = width,
                height = height,
                cellSizeMeters = maxOf(horizontalResolution, verticalResolution),
                noDataValue = coverage.sampleDimensions.firstOrNull()?.background
                    ?.orElse(null)?.toDouble()
                    ?: readGeoTiffGdalNoData(source),
                sourceCrsDescription = geometry.coordinateReferenceSystem?.name?.toString()
            )
        }

    private fun Map<String, String>.requireInt(
        key: String
    ): Int = this[key]?.toIntOrNull() ?: error("Im ASCII-Grid-Header fehlt '$key'.")

    private fun Map<String, String>.requireDouble(
        key: String
    ): Double = this[key]?.toDoubleOrNull() ?: error("Im ASCII-Grid-Header fehlt '$key'.")

    /**
     * The field is 8 characters: 3 for degrees, 2 for minutes, 2 for seconds and a hemisphere
     * letter, so "0503000N" gives 50.5 and "0080000W" gives -8.0.
     */
    private fun parseDtedAngle(bytes: ByteArray, offset: Int): Double {
        val text = String(bytes, offset, 8, StandardCharsets.US_ASCII)
        val degrees = text.substring(0, 3).trim().toDoubleOrNull()
            ?: error("Ungültige DTED-Koordinate.")
        val minutes = text.substring(3, 5).trim().toDoubleOrNull()
            ?: error("Ungültige DTED-Koordinate.")
        val seconds = text.substring(5, 7).trim().toDoubleOrNull()
            ?: error("Ungültige DTED-Koordinate.")
        val value = degrees + minutes / 60.0 + seconds / 3_600.0
        return if (text[7] == 'S' || text[7] == 'W') -value else value
    }

    private fun asciiNumber(bytes: ByteArray, offset: Int, length: Int): Double =
        String(bytes, offset, length, StandardCharsets.US_ASCII).trim().toDoubleOrNull()
            ?: error("Ungültiger Zahlenwert im DTED-UHL-Header.")

    // Approximate length of one degree in meters.
    private fun latitudeDegreesToMeters(degrees: Double): Double = degrees * 111_320.0

    /**
     * At 60° latitude a degree of longitude counts as half of 111,320 m.
     */
    private fun longitudeDegreesToMeters(degrees: Double, latitudeDegrees: Double): Double =
        degrees * 111_320.0 * cos(latitudeDegrees * PI / 180.0)

    /**
     * Case-insensitive; the latitude has two digits and the longitude three.
     */
    private val HGT_NAME = Regex("(?i)^([NS])(\\d{2})([EW])(\\d{3})\\.hgt$")
    private val HGT_DIMENSIONS = setOf(1_201, 3_601)
    private const val DTED_UHL_SIZE = 80
    /**
     * This is the byte offset of the first column record and is used only for the minimum file
     * size check.
     */
    private const val DTED_DATA_OFFSET = 3_428L
}
