/*
 * Checks finished export artifacts by reading them back. Elevation rasters and orthophoto GeoTIFFs
 * go through the application's own metadata readers. Mapsforge .map files get a raw header check
 * and are then opened with the mapsforge MapFile reader to sample tiles. .poi files get a SQLite
 * header check followed by read-only schema and content queries. Each public validate method works
 * on its own and reports a failed check through require, so callers receive
 * IllegalArgumentException; the POI check also turns a missing driver into IllegalStateException.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.ElevationMetadata
import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import de.valvilor.maptools.converter.core.RasterImageMetadata
import de.valvilor.maptools.converter.core.elevation.ElevationMetadataReader
import de.valvilor.maptools.converter.core.raster.RasterImageMetadataReader
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.math.abs
import org.mapsforge.core.model.Tile
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.reader.MapFile

/**
 * Prueft fertige Exportdateien mit denselben Reader der Anwendung. Dadurch
 * werden Kopf, Format, Georeferenz und verwendete Datenstrukturen des echten
 * Ausgabeartefakts validiert.
 */
object ExportOutputValidator {

    /**
     * Leading bytes every Mapsforge map file must start with; their length of 20 bytes also fixes
     * where the version field sits in the header.
     */
    private val mapsforgeMagic = "mapsforge binary OSM".encodeToByteArray()
    /**
     * The 16-byte SQLite file header, the text SQLite format 3 followed by a zero byte, compared
     * byte for byte with the start of a .poi file.
     */
    private val sqliteMagic = byteArrayOf(
        'S'.code.toByte(), 'Q'.code.toByte(), 'L'.code.toByte(),
        'i'.code.toByte(), 't'.code.toByte(), 'e'.code.toByte(), ' '.code.toByte(),
        'f'.code.toByte(), 'o'.code.toByte(), 'r'.code.toByte(), 'm'.code.toByte(),
        'a'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(), '3'.code.toByte(), 0,
    )

    /**
     * Accepts a single output file or, for tiled formats, a directory whose direct regular files
     * are all treated as rasters, with no recursion into subdirectories. Each file must be
     * non-empty and is parsed by ElevationMetadataReader, so any file the reader rejects fails the
     * whole validation. The result holds one metadata entry per file, in directory-listing order.
     */
    fun validateElevation(
        path: Path,
        format: ElevationOutputFormat,
    ): List<ElevationMetadata> {
        // Maps each output format to the reader format used to parse it back; the when is
        // exhaustive, so a new output format must be added here.
        val inputFormat = when (format) {
            ElevationOutputFormat.GEOTIFF -> InputFormat.ELEVATION_GEOTIFF
            ElevationOutputFormat.ESRI_ASCII_GRID -> InputFormat.ELEVATION_ASC
            ElevationOutputFormat.SRTM_HGT -> InputFormat.ELEVATION_HGT
            ElevationOutputFormat.DTED -> InputFormat.ELEVATION_DTED
        }
        val files = when {
            format.tiled -> {
                require(path.isDirectory()) {
                    "Das Höhendaten-Ausgabeverzeichnis fehlt: $path"
                }
                // use closes the directory stream that Files.list keeps open.
                Files.list(path).use { paths ->
                    paths.filter { it.isRegularFile() }.toList()
                }
            }

            else -> listOf(path)
        }
        // An empty tiled directory is rejected here; for a single file, a missing path passes this
        // check and fails only when its size is read below.
        require(files.isNotEmpty()) {
            "Die Höhendatenausgabe enthält keine Rasterdateien."
        }
        return files.map { file ->
            require(file.fileSize() > 0L) {
                "Die Höhendatendatei ist leer: $file"
            }
            ElevationMetadataReader.read(file, inputFormat)
        }
    }

    /**
     * Accepts the image only if the reader reports exactly four bands with an alpha channel, so an
     * RGB image without alpha or one with extra bands is rejected.
     */
    fun validateRasterImage(path: Path): RasterImageMetadata {
        require(path.isRegularFile() && path.fileSize() > 0L) {
            "Die Orthofoto-GeoTIFF-Ausgabe fehlt oder ist leer: $path"
        }
        val metadata = RasterImageMetadataReader.read(path)
        require(metadata.bandCount == 4 && metadata.hasAlpha) {
            "Die Orthofoto-Ausgabe besitzt nicht die erwarteten RGBA-Farbkanäle."
        }
        return metadata
    }

    /**
     * Reads only the first 28 bytes: the 20-byte magic, four bytes that are skipped, and a
     * four-byte version. It needs no mapsforge reader, which is why validateMapsforgeMap runs it
     * first.
     */
    fun validateMapsforgeMapHeader(
        path: Path,
        expectedFormat: MapFormatVersion,
    ) {
        val header = readHeader(path, mapsforgeMagic.size + 8)
        require(header.copyOfRange(0, mapsforgeMagic.size).contentEquals(mapsforgeMagic)) {
            "Die erzeugte .map-Datei besitzt keinen gültigen Mapsforge-Dateikopf."
        }
        // ByteBuffer is big-endian by default, and wrap with an offset starts reading there, so
        // this decodes bytes 24 to 27.
        val version = ByteBuffer
            .wrap(header, mapsforgeMagic.size + 4, 4)
            .getInt()
        require(version == expectedFormat.metadataVersion) {
            "Erwartet wurde Mapsforge-Kartenformat v${expectedFormat.metadataVersion}, " +
                "erzeugt wurde v$version."
        }
    }

    /**
     * Cross-checks the reader's version, size, bounding box, start position and start zoom, then
     * samples tiles; the reader is closed in finally even when a require fails.
     */
    fun validateMapsforgeMap(
        path: Path,
        expectedBounds: GeoBounds,
        expectedFormat: MapFormatVersion,
    ) {
        validateMapsforgeMapHeader(path, expectedFormat)
        val mapFile = MapFile(path.toFile())
        try {
            val info = mapFile.mapFileInfo
            require(info.fileVersion == expectedFormat.metadataVersion) {
                "Mapsforge-Reader meldet Formatversion ${info.fileVersion}."
            }
            // The size stored in the map must equal the size on disk, which catches truncated or
            // padded output.
            require(info.fileSize == path.fileSize()) {
                "Mapsforge-Reader meldet eine abweichende Dateigröße."
            }
            val actualBounds = info.boundingBox
            // Each edge may differ by at most 1e-6 degrees, so small rounding differences pass
            // while a shifted selection fails.
            val tolerance = 1e-6
            require(abs(actualBounds.minLongitude - expectedBounds.west) <= tolerance &&
                abs(actualBounds.minLatitude - expectedBounds.south) <= tolerance &&
                abs(actualBounds.maxLongitude - expectedBounds.east) <= tolerance &&
                abs(actualBounds.maxLatitude - expectedBounds.north) <= tolerance) {
                "Die Mapsforge-Kartengrenzen stimmen nicht mit der Auswahl überein: $actualBounds"
            }
            require(mapFile.startPosition() != null && mapFile.startZoomLevel() != null) {
                "Startposition oder Startzoom fehlen in der Mapsforge-Karte."
            }
            validateRepresentativeTiles(mapFile, expectedBounds)
        } finally {
            mapFile.close()
        }
    }

    /**
     * Decodes up to eight tile columns and rows for each sampled zoom level. Every POI position
     * and every way coordinate must be a finite, in-range latitude and longitude, and every
     * coordinate list of a way needs at least two points.
     */
    private fun validateRepresentativeTiles(
        mapFile: MapFile,
        bounds: GeoBounds,
    ) {
        val info = mapFile.mapFileInfo
        representativeZoomLevels(info.zoomLevelMin.toInt(), info.zoomLevelMax.toInt()).forEach { requestedZoom ->
            val zoomLevel = requestedZoom.toByte()
            // nextDown on the east edge stops a bound that lies exactly on a tile boundary from
            // selecting the next tile east, which lies outside the selection.
            val tileXRange = representativeCoordinates(
                MercatorProjection.longitudeToTileX(bounds.west, zoomLevel),
                MercatorProjection.longitudeToTileX(
                    Math.nextDown(bounds.east),
                    zoomLevel,
                ),
            )
            // Tile Y grows southward, so north gives the first row; nextUp on south stops a bound
            // on a tile edge from including the row below.
            val tileYRange = representativeCoordinates(
                MercatorProjection.latitudeToTileY(bounds.north, zoomLevel),
                MercatorProjection.latitudeToTileY(
                    Math.nextUp(bounds.south),
                    zoomLevel,
                ),
            )
            tileYRange.forEach { tileY ->
                tileXRange.forEach { tileX ->
                    val tile = Tile(
                        tileX,
                        tileY,
                        zoomLevel,
                        info.tilePixelSize,
                    )
                    val mapData = mapFile.readMapData(tile)
                    mapData.pois.forEach { poi ->
                        requireValidCoordinate(
                            poi.position.latitude,
                            poi.position.longitude,
                        )
                    }
                    // Each inner list of latLongs is checked separately, and each one needs two
                    // points.
                    mapData.ways.forEach { way ->
                        way.latLongs.forEach { coordinates ->
                            require(coordinates.size >= 2) {
                                "Eine bei Zoom $requestedZoom gelesene Mapsforge-Geometrie " +
                                    "enthält weniger als zwei Punkte."
                            }
                            coordinates.forEach { coordinate ->
                                requireValidCoordinate(
                                    coordinate.latitude,
                                    coordinate.longitude,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks zoom levels 12, 14, 16 and the file's maximum, clamped to the file's range and
     * de-duplicated. Example: range 0..14 clamps to 12, 14, 14, 14, giving [12, 14], and range
     * 5..8 gives [8]. A minimum above the maximum makes coerceIn throw.
     */
    private fun representativeZoomLevels(
        minimum: Int,
        maximum: Int,
    ): List<Int> =
        listOf(12, 14, 16, maximum)
            .map { it.coerceIn(minimum, maximum) }
            .distinct()
            .sorted()

    /**
     * Returns every index when there are at most eight, otherwise eight evenly spread indices with
     * both ends included. Example: for 100..199, count is 100 and index*99/7 gives 0, 14, 28, 42,
     * 56, 70, 84, 99, so tiles 100, 114, …, 199 are sampled. If last is below first, the result is
     * empty.
     */
    private fun representativeCoordinates(
        first: Int,
        last: Int,
    ): List<Int> {
        // Counting in Long keeps count and index*(count-1) from overflowing Int for widely spread
        // tile numbers.
        val count = last.toLong() - first + 1L
        return if (count <= TILE_SAMPLES_PER_AXIS_AND_ZOOM) {
            (first..last).toList()
        } else {
            (0 until TILE_SAMPLES_PER_AXIS_AND_ZOOM)
                .map { index -> (first + index * (count - 1L) / 7L).toInt() }
                .distinct()
        }
    }

    private fun requireValidCoordinate(
        latitude: Double,
        longitude: Double,
    ) {
        // NaN and infinities fail isFinite; the ranges are inclusive, so exactly ±90 and ±180
        // pass.
        require(
            latitude.isFinite() &&
                latitude in -90.0..90.0 &&
                longitude.isFinite() &&
                longitude in -180.0..180.0
        ) {
            "Die erzeugte Mapsforge-Karte enthält ungültige Geometriekoordinaten."
        }
    }

    /**
     * After the header, checks integrity, the table set, the index columns for the schema version,
     * the stored version and bounds, matching row counts, coordinate sanity for each version and,
     * for V4, that the full-text table can be queried. require failures inside the try are not
     * caught and pass through unchanged.
     */
    fun validateMapsforgePoi(
        path: Path,
        expectedSchema: PoiSchemaVersion,
    ) {
        val header = readHeader(path, sqliteMagic.size)
        require(header.contentEquals(sqliteMagic)) {
            "Die erzeugte .poi-Datei besitzt keinen gültigen SQLite-Dateikopf."
        }
        try {
            // Loading the class registers the JDBC driver with DriverManager; if it is absent, the
            // ReflectiveOperationException becomes IllegalStateException below.
            Class.forName("org.sqlite.JDBC")
            val uri = path.toAbsolutePath().toUri()
            // A file URI from the absolute path with mode=ro requests read-only access, so
            // validation does not write to the export.
            DriverManager.getConnection("jdbc:sqlite:$uri?mode=ro").use { connection ->
                val quickCheck = connection.singleString("PRAGMA quick_check")
                // quick_check returns the single row ok when it finds no problems; any other first
                // row, or no row, fails.
                require(quickCheck == "ok") {
                    "Die SQLite-Integritätsprüfung der .poi-Datei ist fehlgeschlagen."
                }
                val tables = connection.queryStrings(
                    "SELECT name FROM sqlite_master WHERE type = 'table'"
                )
                // Only containment is checked, so extra tables are allowed; V4 additionally needs
                // the full-text table.
                val requiredTables = buildSet {
                    addAll(
                        setOf(
                            "metadata",
                            "poi_categories",
                            "poi_category_map",
                            "poi_data",
                            "poi_index",
                        )
                    )
                    if (expectedSchema == PoiSchemaVersion.V4) {
                        add("poi_data_fts")
                    }
                }
                require(tables.containsAll(requiredTables)) {
                    "Die .poi-Datei besitzt kein vollständiges Mapsforge-POI-v" +
                        "${expectedSchema.metadataVersion}-Schema."
                }
                val indexColumns = connection.queryStrings(
                    "SELECT name FROM pragma_table_info('poi_index')"
                )
                // V3 indexes a point per POI, V4 a bounding box; extra columns are accepted.
                val requiredIndexColumns = when (expectedSchema) {
                    PoiSchemaVersion.V3 -> setOf("id", "lat", "lon")
                    PoiSchemaVersion.V4 -> setOf(
                        "id",
                        "minLat",
                        "maxLat",
                        "minLon",
                        "maxLon",
                    )
                }
                require(indexColumns.containsAll(requiredIndexColumns)) {
                    "Der räumliche POI-Index entspricht nicht dem Mapsforge-POI-v" +
                        "${expectedSchema.metadataVersion}-Format."
                }
                val version = connection.metadataValue("version")
                // The metadata value is text, so it is compared with the version number's string
                // form; a missing row yields null and fails.
                require(version == expectedSchema.metadataVersion.toString()) {
                    "Die .poi-Datei besitzt nicht die erwartete Mapsforge-POI-Version " +
                        "${expectedSchema.metadataVersion}."
                }
                val boundsText = connection.metadataValue("bounds")
                // Only checks for four comma-separated parts, not that they parse as numbers.
                require(boundsText != null && boundsText.split(',').size == 4) {
                    "In der .poi-Datei fehlen gültige Kartengrenzen."
                }
                val poiCount = connection.singleLong("SELECT COUNT(*) FROM poi_data")
                val indexCount = connection.singleLong("SELECT COUNT(*) FROM poi_index")
                // Equal counts stand in for every POI having an index row; the ids themselves are
                // not compared.
                require(poiCount == indexCount) {
                    "POI-Daten und räumlicher Index sind unvollständig " +
                        "($poiCount/$indexCount)."
                }
                when (expectedSchema) {
                    PoiSchemaVersion.V3 -> {
                        val invalidCount = connection.singleLong(
                            "SELECT COUNT(*) FROM poi_index " +
                                "WHERE lat < -90 OR lat > 90 OR lon < -180 OR lon > 180"
                        )
                        require(invalidCount == 0L) {
                            "Der POI-v3-Index enthält ungültige Koordinaten."
                        }
                    }

                    PoiSchemaVersion.V4 -> {
                        val invalidCount = connection.singleLong(
                            "SELECT COUNT(*) FROM poi_index " +
                                "WHERE minLat > maxLat OR minLon > maxLon"
                        )
                        require(invalidCount == 0L) {
                            "Der räumliche POI-Index enthält ungültige Koordinatengrenzen."
                        }
                        // COUNT(*) always returns one row, even for a quoted phrase meant to find
                        // nothing, so this only proves the FTS table can be queried; a query error
                        // surfaces as SQLException.
                        connection.prepareStatement(
                            "SELECT COUNT(*) FROM poi_data_fts " +
                                "WHERE poi_data_fts MATCH ?"
                        ).use { statement ->
                            statement.setString(1, "\"maptoolsvalidatornomatch\"")
                            statement.executeQuery().use { result ->
                                require(result.next()) {
                                    "Der FTS5-Volltextindex kann nicht gelesen werden."
                                }
                            }
                        }
                    }
                }
            }
        } catch (error: ReflectiveOperationException) {
            throw IllegalStateException("Der SQLite-Treiber für die POI-Prüfung fehlt.", error)
        } catch (error: SQLException) {
            // The SQLite message is appended so the cause appears in the error text.
            throw IllegalArgumentException(
                "Die erzeugte .poi-Datei kann nicht als Mapsforge-POI-Datenbank gelesen werden: " +
                    error.message,
                error,
            )
        }
    }

    /**
     * Collects the first column of every row into a set, so duplicates collapse and order is lost;
     * callers only test membership.
     */
    private fun Connection.queryStrings(sql: String): Set<String> =
        createStatement().use { statement ->
            statement.executeQuery(sql).use { result ->
                buildSet {
                    while (result.next()) {
                        add(result.getString(1))
                    }
                }
            }
        }

    /**
     * Returns the first column of the first row, or null when the query yields no rows.
     */
    private fun Connection.singleString(sql: String): String? =
        createStatement().use { statement ->
            statement.executeQuery(sql).use { result ->
                if (result.next()) result.getString(1) else null
            }
        }

    /**
     * Unlike singleString, an empty result is an error here, because the COUNT queries it serves
     * always return one row.
     */
    private fun Connection.singleLong(sql: String): Long =
        createStatement().use { statement ->
            statement.executeQuery(sql).use { result ->
                require(result.next()) {
                    "Die Datenbankabfrage lieferte kein Ergebnis."
                }
                result.getLong(1)
            }
        }

    /**
     * Parameter binding keeps the key out of the SQL text; if several rows share a name, the first
     * row returned wins.
     */
    private fun Connection.metadataValue(name: String): String? =
        prepareStatement("SELECT value FROM metadata WHERE name = ?").use { statement ->
            statement.setString(1, name)
            statement.executeQuery().use { result ->
                if (result.next()) result.getString(1) else null
            }
        }

    /**
     * Requires at least byteCount bytes on disk before opening the file, then fills the buffer
     * completely.
     */
    private fun readHeader(
        path: Path,
        byteCount: Int,
    ): ByteArray {
        require(path.isRegularFile() && path.fileSize() >= byteCount) {
            "Die Ausgabedatei fehlt oder ist unvollständig: $path"
        }
        return path.inputStream().use { input ->
            ByteArray(byteCount).also { buffer ->
                var offset = 0
                // read may return fewer bytes than requested, so the loop repeats until the buffer
                // is full; -1 at end of stream fails the require, which covers a file that shrank
                // after the size check.
                while (offset < buffer.size) {
                    val read = input.read(buffer, offset, buffer.size - offset)
                    require(read >= 0) {
                        "Der Dateikopf ist unvollständig: $path"
                    }
                    offset += read
                }
            }
        }
    }
}

/**
 * Upper bound on sampled tiles per axis and zoom level; with at most four zoom levels, at most 256
 * tiles are read per map.
 */
private const val TILE_SAMPLES_PER_AXIS_AND_ZOOM = 8
