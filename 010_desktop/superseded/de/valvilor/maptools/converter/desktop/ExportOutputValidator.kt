/*
 * Checks export results after they are written by reading the files back from disk, and throws
 * IllegalArgumentException through require when a check fails. Elevation output is checked file by
 * file with ElevationMetadataReader. Mapsforge maps are checked first by their raw header bytes
 * and then through the mapsforge MapFile reader. POI files are checked first by their leading
 * bytes and then over a read-only SQLite JDBC connection. The object keeps no state between calls,
 * and each helper opens and closes its own stream, statement or result set.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import de.valvilor.maptools.converter.core.elevation.ElevationMetadataReader
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import kotlin.math.abs
import org.mapsforge.map.reader.MapFile

/**
 * Post-write validation for the export targets. It checks the written
 * files on disk.
 */
object ExportOutputValidator {
    /**
     * Every valid map must start with these bytes, and their count also fixes where the version
     * field sits in the header.
     */
    private val mapsforgeMagic = "mapsforge binary OSM".encodeToByteArray()
    /**
     * A .poi file must begin with exactly this byte sequence, and its length sets how many header
     * bytes are read and compared.
     */
    private val sqliteMagic = byteArrayOf(
        0x53, 0x51, 0x4C, 0x69, 0x74, 0x65, 0x20, 0x66, 0x6F, 0x72,
        0x6D, 0x61, 0x74, 0x20, 0x33, 0x00,
    )

    /**
     * Maps the output format to the matching input format so that ElevationMetadataReader can
     * parse the written rasters; any parse failure comes out as whatever the reader throws.
     */
    fun validateElevation(path: Path, format: ElevationOutputFormat) {
        val inputFormat = when (format) {
            ElevationOutputFormat.GEOTIFF -> InputFormat.ELEVATION_GEOTIFF
            ElevationOutputFormat.ESRI_ASCII_GRID -> InputFormat.ELEVATION_ASC
            ElevationOutputFormat.SRTM_HGT -> InputFormat.ELEVATION_HGT
            ElevationOutputFormat.DTED -> InputFormat.ELEVATION_DTED
        }
        // Tiled output is a directory of tiles, and only its direct regular files are checked;
        // subdirectories are neither entered nor counted.
        val files = if (format.tiled) {
            require(Files.isDirectory(path)) {
                "Das Höhendaten-Ausgabeverzeichnis fehlt: $path"
            }
            // Files.list holds an open directory handle, so use closes the stream.
            Files.list(path).use { stream ->
                stream.filter { Files.isRegularFile(it) }.toList()
            }
        } else {
            listOf(path)
        }
        // An empty tile directory fails here instead of passing without any check.
        require(files.isNotEmpty()) { "Die Höhendatenausgabe enthält keine Rasterdateien." }
        files.forEach { file ->
            require(Files.size(file) > 0L) { "Die Höhendatendatei ist leer: $file" }
            ElevationMetadataReader.read(file, inputFormat)
        }
    }

    fun validateMapsforgeMapHeader(path: Path, expectedFormat: MapFormatVersion) {
        // Reads the magic plus eight more bytes, which is 28 bytes for the 20-byte magic.
        val header = readHeader(path, mapsforgeMagic.size + 8)
        require(header.copyOfRange(0, mapsforgeMagic.size).contentEquals(mapsforgeMagic)) {
            "Die erzeugte .map-Datei besitzt keinen gültigen Mapsforge-Dateikopf."
        }
        // Skips the four bytes right after the magic and reads the next four as a big-endian int,
        // so with the 20-byte magic the version comes from bytes 24 to 27.
        val fileVersion = ByteBuffer.wrap(header, mapsforgeMagic.size + 4, 4).int
        require(fileVersion == expectedFormat.metadataVersion) {
            "Erwartet wurde Mapsforge-Kartenformat v${expectedFormat.metadataVersion}, erzeugt wurde v$fileVersion."
        }
    }

    fun validateMapsforgeMap(path: Path, expectedBounds: GeoBounds, expectedFormat: MapFormatVersion) {
        // The cheap byte-level check runs first, so a file without the magic never reaches the
        // full reader.
        validateMapsforgeMapHeader(path, expectedFormat)
        val mapFile = MapFile(path.toFile())
        try {
            val info = mapFile.mapFileInfo
            require(info.fileVersion == expectedFormat.metadataVersion) {
                "Mapsforge-Reader meldet Formatversion ${info.fileVersion}."
            }
            // The size recorded by the reader must equal the actual file size, which catches a
            // truncated or padded file.
            require(info.fileSize == Files.size(path)) {
                "Mapsforge-Reader meldet eine abweichende Dateigröße."
            }

            val boundingBox = info.boundingBox
            // The tolerance is one millionth of a degree, and each of the four edges must lie
            // within it; for example, a written west of 8.4000005 still matches 8.4.
            val tolerance = 0.000_001
            require(
                abs(boundingBox.minLongitude - expectedBounds.west) <= tolerance &&
                    abs(boundingBox.minLatitude - expectedBounds.south) <= tolerance &&
                    abs(boundingBox.maxLongitude - expectedBounds.east) <= tolerance &&
                    abs(boundingBox.maxLatitude - expectedBounds.north) <= tolerance,
            ) { "Die Mapsforge-Kartengrenzen stimmen nicht mit der Auswahl überein: $boundingBox" }
            // The reader returns both values as nullable, and both must be present in the file.
            require(mapFile.startPosition() != null && mapFile.startZoomLevel() != null) {
                "Startposition oder Startzoom fehlen in der Mapsforge-Karte."
            }
        } finally {
            // Closes the reader even when a require fails.
            mapFile.close()
        }
    }

    fun validateMapsforgePoi(path: Path, expectedSchema: PoiSchemaVersion) {
        // The file must hold at least as many bytes as the constant, and the block read must equal
        // it byte for byte.
        val header = readHeader(path, sqliteMagic.size)
        require(header.contentEquals(sqliteMagic)) {
            "Die erzeugte .poi-Datei besitzt keinen gültigen SQLite-Dateikopf."
        }

        try {
            // Loads the driver explicitly; if it is missing, the ReflectiveOperationException
            // becomes IllegalStateException below, which keeps an environment problem apart from a
            // bad file.
            Class.forName("org.sqlite.JDBC")
            // An absolute file URI is built so that the mode=ro query parameter can be appended,
            // opening the database read-only.
            val sqliteUri = path.toAbsolutePath().toUri()
            // quick_check returns the single row "ok" when it finds no problem; any other value,
            // or no row at all, fails.
            DriverManager.getConnection("jdbc:sqlite:$sqliteUri?mode=ro").use { connection ->
                require(singleString(connection, "PRAGMA quick_check") == "ok") {
                    "Die SQLite-Integritätsprüfung der .poi-Datei ist fehlgeschlagen."
                }

                val tables = connection
                    .queryStrings("SELECT name FROM sqlite_master WHERE type = 'table'")
                // Version 4 also needs the full-text table, while version 3 needs only the five
                // base tables.
                val requiredTables = setOf(
                    "metadata", "poi_categories", "poi_category_map",
                    "poi_data", "poi_index",
                ) + if (expectedSchema == PoiSchemaVersion.V4) setOf("poi_data_fts") else emptySet()
                require(tables.containsAll(requiredTables)) {
                    "Die .poi-Datei besitzt kein vollständiges Mapsforge-POI-v${expectedSchema.metadataVersion}-Schema."
                }

                val indexColumns = connection
                    .queryStrings("SELECT name FROM pragma_table_info('poi_index')")
                // Version 3 indexes points and version 4 indexes bounding boxes, which matches the
                // coordinate checks further down.
                val requiredIndexColumns = when (expectedSchema) {
                    PoiSchemaVersion.V3 -> setOf("id", "lat", "lon")
                    PoiSchemaVersion.V4 -> setOf("id", "minLat", "maxLat", "minLon", "maxLon")
                }
                require(indexColumns.containsAll(requiredIndexColumns)) {
                    "Der räumliche POI-Index entspricht nicht dem Mapsforge-POI-v${expectedSchema.metadataVersion}-Format."
                }
                // The metadata value is text, so the expected number is compared as its decimal
                // string; a missing row gives null and fails.
                require(connection.metadataValue("version") == expectedSchema.metadataVersion.toString()) {
                    "Die .poi-Datei besitzt nicht die erwartete Mapsforge-POI-Version ${expectedSchema.metadataVersion}."
                }

                val bounds = connection.metadataValue("bounds")
                // Only the number of comma-separated parts is checked, so "47.1,8.2,47.9,9.0"
                // passes; a missing value fails because null is not 4.
                require(bounds?.split(',')?.size == 4) {
                    "In der .poi-Datei fehlen gültige Kartengrenzen."
                }

                val poiCount = connection.singleLong("SELECT COUNT(*) FROM poi_data")
                val indexCount = connection.singleLong("SELECT COUNT(*) FROM poi_index")
                // The counts of data rows and index rows must be equal.
                require(poiCount == indexCount) {
                    "POI-Daten und räumlicher Index sind unvollständig ($poiCount/$indexCount)."
                }
                when (expectedSchema) {
                    // Any point outside the valid latitude or longitude range fails.
                    PoiSchemaVersion.V3 -> require(
                        connection.singleLong(
                            "SELECT COUNT(*) FROM poi_index WHERE lat < -90 OR lat > 90 OR lon < -180 OR lon > 180",
                        ) == 0L,
                    ) {
                        "Der POI-v3-Index enthält ungültige Koordinaten."
                    }
                    PoiSchemaVersion.V4 -> {
                        // Any box whose minimum exceeds its maximum on either axis fails.
                        require(
                            connection.singleLong(
                                "SELECT COUNT(*) FROM poi_index WHERE minLat > maxLat OR minLon > maxLon",
                            ) == 0L,
                        ) {
                            "Der räumliche POI-Index enthält ungültige Koordinatengrenzen."
                        }

                        // Shows that the full-text table can be queried; if the MATCH query throws
                        // SQLException, it is handled below.
                        connection.prepareStatement(
                            "SELECT COUNT(*) FROM poi_data_fts WHERE poi_data_fts MATCH ?",
                        ).use { statement ->
                            statement.setString(1, "\"maptoolsvalidatornomatch\"")
                            statement.executeQuery().use { resultSet ->
                                require(resultSet.next()) {
                                    "Der FTS5-Volltextindex kann nicht gelesen werden."
                                }
                            }
                        }
                    }
                }
            }
        } catch (exception: ReflectiveOperationException) {
            throw IllegalStateException("Der SQLite-Treiber für die POI-Prüfung fehlt.", exception)
        } catch (exception: SQLException) {
            // Any SQL failure, including one from MATCH or a missing table, is reported as an
            // invalid POI file together with the driver message.
            throw IllegalArgumentException(
                "Die erzeugte .poi-Datei kann nicht als Mapsforge-POI-Datenbank gelesen werden: ${exception.message}",
                exception,
            )
        }
    }

    /**
     * Collects the first column of all rows; duplicates collapse into one entry, which is enough
     * for the containsAll checks.
     */
    private fun Connection.queryStrings(sql: String): Set<String> {
        createStatement().use { statement ->
            statement.executeQuery(sql).use { resultSet ->
                val values = mutableSetOf<String>()
                while (resultSet.next()) values += resultSet.getString(1)
                return values
            }
        }
    }

    /**
     * Returns the first column of the first row, or null when the query yields no rows.
     */
    private fun singleString(connection: Connection, sql: String): String? {
        connection.createStatement().use { statement ->
            statement.executeQuery(sql).use { resultSet ->
                return if (resultSet.next()) resultSet.getString(1) else null
            }
        }
    }

    /**
     * An aggregate such as COUNT(*) always yields one row, so an empty result is reported as an
     * error instead of being read as zero.
     */
    private fun Connection.singleLong(sql: String): Long {
        createStatement().use { statement ->
            statement.executeQuery(sql).use { resultSet ->
                require(resultSet.next()) { "Die Datenbankabfrage lieferte kein Ergebnis." }
                return resultSet.getLong(1)
            }
        }
    }

    /**
     * Looks up one metadata entry by name through a bound parameter; the first matching row wins,
     * and an absent key gives null.
     */
    private fun Connection.metadataValue(key: String): String? =
        prepareStatement("SELECT value FROM metadata WHERE name = ?").use { statement ->
            statement.setString(1, key)
            statement.executeQuery().use { resultSet ->
                return if (resultSet.next()) resultSet.getString(1) else null
            }
        }

    private fun readHeader(path: Path, byteCount: Int): ByteArray {
        // The size check makes a short file fail with a clear message before any reading starts.
        require(Files.isRegularFile(path) && Files.size(path) >= byteCount) {
            "Die Ausgabedatei fehlt oder ist unvollständig: $path"
        }
        Files.newInputStream(path).use { input ->
            val bytes = ByteArray(byteCount)
            var offset = 0
            // A single read may return fewer bytes than requested, so reading continues until the
            // buffer is full; a return of -1 means the stream ended early.
            while (offset < bytes.size) {
                val read = input.read(bytes, offset, bytes.size - offset)
                require(read >= 0) { "Der Dateikopf ist unvollständig: $path" }
                offset += read
            }
            return bytes
        }
    }
}
