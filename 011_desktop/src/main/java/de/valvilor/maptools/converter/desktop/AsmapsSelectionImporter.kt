/*
 * Opens a .asmaps ZIP archive and checks its entry list and its manifest and checksum JSON. It
 * then extracts the embedded SQLite database to a temporary file, verifying size and SHA-256 as it
 * goes, and reads area outlines and markers from it into a ReferenceSelectionOverlay. read is the
 * single public entry point and runs the steps in a fixed order: entry inspection, manifest,
 * checksums, compression ratio, extraction, then database reading. The temporary file is deleted
 * whether reading succeeds or fails. Validation failures surface as IllegalArgumentException
 * through require, and ZipException is rethrown as the same type.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoCoordinate
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Read-only importer for .asmaps projects. Only the area and marker geometry
 * is read from the project database.
 */
object AsmapsSelectionImporter {
    /**
     * Public limits; 512L * 1024 * 1024 is 536,870,912 bytes, compared with the archive file size
     * before the ZIP is opened.
     */
    const val MAX_ARCHIVE_BYTES = 512L * 1024 * 1024
    /**
     * Applied twice: to the size declared in checksums.json and to the bytes actually streamed
     * during extraction.
     */
    const val MAX_DATABASE_BYTES = 128L * 1024 * 1024
    /**
     * Per-entry cap for manifest.json and checksums.json, which are held fully in memory.
     */
    const val MAX_METADATA_BYTES = 1L * 1024 * 1024
    /**
     * Counted over all ZIP entries, directories included.
     */
    const val MAX_ENTRY_COUNT = 10_000
    /**
     * Caps the combined row count of area_points and markers, checked before any row is loaded.
     */
    const val MAX_POINTS = 100_000

    /**
     * The manifest's minimumReaderVersion..maximumReaderVersion range must contain this value.
     */
    private const val SUPPORTED_READER_VERSION = 1
    private const val DATABASE_PATH = "project/project.sqlite"
    /**
     * Each of these must be present, and apart from them only entries under assets/ are allowed.
     */
    private val REQUIRED_PATHS = setOf("manifest.json", DATABASE_PATH, "checksums.json")
    /**
     * Each table must have at least these columns; containsAll lets extra columns pass.
     */
    private val REQUIRED_COLUMNS = mapOf(
        "project_metadata" to setOf("singletonId", "schemaVersion"),
        "room_master_table" to setOf("id", "identity_hash"),
        "areas" to setOf("uuid", "domainId"),
        "area_points" to setOf("areaUuid", "sequence", "latitude", "longitude"),
        "markers" to setOf("domainId", "latitude", "longitude"),
    )
    /**
     * Keys are the accepted projectSchemaVersion values; each value must equal identity_hash in
     * room_master_table for that version.
     */
    private val ROOM_IDENTITIES = mapOf(
        1 to "d4c2951b229bee0c31577eb61ec30e27",
        2 to "0505cca90bdc9265544aba08a369ade8",
    )

    fun read(path: Path, temporaryRoot: Path): ReferenceSelectionOverlay {
        // The normalized absolute path is used in error messages and returned as the overlay's
        // file.
        val source = path.toAbsolutePath().normalize()
        require(Files.isRegularFile(source)) { "ASMAPS-Datei nicht gefunden: $source" }
        require(source.fileName.toString().endsWith(".asmaps", ignoreCase = true)) {
            "Die Referenzdatei besitzt keine .asmaps-Endung."
        }
        // Size is checked before the ZIP is opened, so oversized archives are never parsed.
        require(Files.size(source) <= MAX_ARCHIVE_BYTES) {
            "Die ASMAPS-Datei ist größer als 512 MiB."
        }

        return try {
            ZipFile(source.toFile()).use { zip ->
                val entries = inspectEntries(zip)
                val manifest = MiniJson.parseObject(
                    zip.readUtf8(entries.required("manifest.json")),
                )
                val projectSchemaVersion = validateManifest(manifest)
                val checksums = MiniJson.parseObject(
                    zip.readUtf8(entries.required("checksums.json")),
                )
                // Holds the declared database size and lowercase hex SHA-256, which bound and
                // verify the extraction.
                val expectedDatabase = validateChecksums(checksums)
                val databaseEntry = entries.required(DATABASE_PATH)
                // The ZIP header size must already match the declared size; extraction re-counts
                // the real bytes because the header alone is not relied on.
                require(databaseEntry.size == expectedDatabase.sizeBytes) {
                    "Die ASMAPS-Datenbankgröße stimmt nicht mit checksums.json überein."
                }
                // Runs before any database byte is decompressed.
                validateCompressionRatio(databaseEntry)

                Files.createDirectories(temporaryRoot)
                // createTempFile picks a unique name under the normalized root, so parallel reads
                // do not collide.
                val database = Files.createTempFile(
                    temporaryRoot.toAbsolutePath().normalize(),
                    "asmaps-",
                    ".sqlite",
                )
                try {
                    zip.extractDatabase(databaseEntry, database, expectedDatabase)
                    readDatabase(source, database, projectSchemaVersion)
                } finally {
                    // Runs even when extraction or the SQLite checks throw, so no extracted
                    // database is left behind.
                    Files.deleteIfExists(database)
                }
            }
        } catch (exception: ZipException) {
            throw IllegalArgumentException(
                "Die ASMAPS-Datei ist beschädigt, verschlüsselt oder nicht unterstützt.",
                exception,
            )
        }
    }

    /**
     * Walks every entry once and returns files keyed by validated name, preserving archive order;
     * directories are name-checked but not stored.
     */
    private fun inspectEntries(zip: ZipFile): Map<String, ZipEntry> {
        val result = linkedMapOf<String, ZipEntry>()
        val iterator = zip.entries()
        var count = 0
        while (iterator.hasMoreElements()) {
            val entry = iterator.nextElement()
            // The counter is incremented before the comparison, so the 10,001st entry fails.
            require(++count <= MAX_ENTRY_COUNT) { "Die ASMAPS-Datei enthält zu viele Einträge." }
            val path = validateEntryName(entry.name, entry.isDirectory)
            if (entry.isDirectory) continue

            // put returns the previous mapping, so a non-null result means the same file name
            // appeared twice.
            require(result.put(path, entry) == null) {
                "Die ASMAPS-Datei enthält den Eintrag '$path' mehrfach."
            }
            require(entry.method == ZipEntry.STORED || entry.method == ZipEntry.DEFLATED) {
                "Der ASMAPS-Eintrag '$path' verwendet eine nicht unterstützte Kompression."
            }
            // ZipEntry reports -1 when size, compressed size or CRC is unknown; rejecting that
            // keeps later size comparisons meaningful.
            require(entry.size >= 0 && entry.compressedSize >= 0 && entry.crc >= 0) {
                "Für den ASMAPS-Eintrag '$path' fehlen verlässliche ZIP-Metadaten."
            }
            require(path in REQUIRED_PATHS || path.startsWith("assets/")) {
                "Die ASMAPS-Datei enthält den unbekannten Eintrag '$path'."
            }
        }
        require(result.keys.containsAll(REQUIRED_PATHS)) {
            "Die ASMAPS-Datei ist unvollständig."
        }
        return result
    }

    /**
     * Returns the entry name, with a directory's trailing slash removed, once it passes all path
     * checks.
     */
    private fun validateEntryName(rawName: String, directory: Boolean): String {
        require(!rawName.contains('\\') && !rawName.contains('\u0000')) {
            "Unsicherer ASMAPS-Pfad: '$rawName'."
        }
        val comparable = if (directory) rawName.removeSuffix("/") else rawName
        // Rejects empty names, absolute paths and drive-prefixed names such as "C:data".
        require(comparable.isNotBlank() && !comparable.startsWith('/') && !WINDOWS_DRIVE.matchesAt(comparable, 0)) {
            "Unsicherer ASMAPS-Pfad: '$rawName'."
        }
        // Splitting on '/' exposes empty, "." and ".." segments, so "a//b", "assets/../x" and a
        // file name ending in '/' all fail.
        require(comparable.split('/').none { it.isBlank() || it == "." || it == ".." }) {
            "Unsicherer ASMAPS-Pfad: '$rawName'."
        }
        return comparable
    }

    /**
     * Reads a small JSON entry fully, enforcing the declared size both before and during the read.
     */
    private fun ZipFile.readUtf8(entry: ZipEntry): String {
        require(entry.size <= MAX_METADATA_BYTES) {
            "Der ASMAPS-Eintrag '${entry.name}' ist zu groß."
        }
        var total = 0L
        // The declared size is at most 1 MiB at this point, so toInt cannot overflow.
        val output = ByteArrayOutputStream(entry.size.coerceAtLeast(0).toInt())
        getInputStream(entry).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Checked per chunk, so a stream longer than its header claims stops as soon as it
                // exceeds it.
                require(total <= MAX_METADATA_BYTES && total <= entry.size) {
                    "Der ASMAPS-Eintrag '${entry.name}' überschreitet seine geprüfte Größe."
                }
                output.write(buffer, 0, read)
            }
        }
        // A stream shorter than the declared size is rejected as truncated.
        require(total == entry.size) {
            "Der ASMAPS-Eintrag '${entry.name}' ist unvollständig."
        }
        return output.toString(StandardCharsets.UTF_8)
    }

    /**
     * Returns projectSchemaVersion, which validateDatabase later compares with the database's
     * user_version.
     */
    private fun validateManifest(manifest: ReferenceJson.ObjectValue): Int {
        require(manifest.string("format") == "valvilor.maptools.project") {
            "Unbekanntes ASMAPS-Format."
        }
        require(manifest.int("formatVersion") == 1) {
            "Diese ASMAPS-Formatversion wird nicht unterstützt."
        }
        require(manifest.string("storageEngine") == "room/sqlite") {
            "Unbekannter ASMAPS-Speichertyp."
        }
        // Together with the next check this requires minimum ≤ 1 ≤ maximum; for example,
        // minimumReaderVersion 2 is rejected.
        require(manifest.int("minimumReaderVersion") <= SUPPORTED_READER_VERSION) {
            "Die ASMAPS-Datei benötigt eine neuere Reader-Version."
        }
        require(manifest.int("maximumReaderVersion") >= SUPPORTED_READER_VERSION) {
            "Die ASMAPS-Datei unterstützt diese Reader-Version nicht."
        }
        val projectSchemaVersion = manifest.int("projectSchemaVersion")
        // Only versions that have a known Room identity hash, currently 1 and 2, are accepted.
        require(projectSchemaVersion in ROOM_IDENTITIES) {
            "ASMAPS-Projektschema $projectSchemaVersion wird nicht unterstützt."
        }
        require(manifest.objectValue("project").string("crs") == "EPSG:4326") {
            "Nur ASMAPS-Koordinaten in EPSG:4326 werden unterstützt."
        }
        require(!manifest.objectValue("encryption").boolean("encrypted")) {
            "Verschlüsselte ASMAPS-Dateien können nicht als Referenz gelesen werden."
        }
        return projectSchemaVersion
    }

    /**
     * Requires exactly one SHA-256 record for the database path and returns its size and hash.
     */
    private fun validateChecksums(checksums: ReferenceJson.ObjectValue): DatabaseChecksum {
        require(checksums.string("algorithm").equals("SHA-256", ignoreCase = true)) {
            "Die ASMAPS-Prüfsummenmethode wird nicht unterstützt."
        }
        val matches = checksums.array("entries").values.map { it.asObject() }
            .filter { it.string("path") == DATABASE_PATH }
        require(matches.size == 1) {
            "Für die ASMAPS-Datenbank fehlt eine eindeutige Prüfsumme."
        }
        val match = matches.single()
        // Lowercased so it compares exactly with the lowercase hex produced in extractDatabase.
        val sha256 = match.string("sha256").lowercase(Locale.ROOT)
        require(SHA256.matches(sha256)) {
            "Die ASMAPS-Datenbankprüfsumme ist ungültig."
        }
        val sizeBytes = match.long("sizeBytes")
        // A declared size of zero is rejected as well as one above 128 MiB.
        require(sizeBytes in 1..MAX_DATABASE_BYTES) {
            "Die ASMAPS-Datenbank ist zu groß."
        }
        return DatabaseChecksum(sizeBytes, sha256)
    }

    /**
     * The ratio is uncompressed / compressed; for example, 100 MiB from 400 KiB gives 256 and is
     * rejected, while 100 MiB from 1 MiB gives 100 and passes.
     */
    private fun validateCompressionRatio(entry: ZipEntry) {
        val ratio = when {
            entry.size == 0L -> 0.0
            // A non-empty entry with zero compressed bytes yields infinity and always fails.
            entry.compressedSize == 0L -> Double.POSITIVE_INFINITY
            else -> entry.size.toDouble() / entry.compressedSize.toDouble()
        }
        require(ratio <= MAX_COMPRESSION_RATIO) {
            "Die ASMAPS-Datenbank besitzt ein verdächtiges Kompressionsverhältnis."
        }
    }

    /**
     * Streams in 128 KiB chunks, feeding each chunk to both the digest and the file so the hash
     * covers exactly the bytes written.
     */
    private fun ZipFile.extractDatabase(
        entry: ZipEntry,
        target: Path,
        expected: DatabaseChecksum,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        getInputStream(entry).use { input ->
            Files.newOutputStream(target).use { output ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Aborts as soon as output exceeds the declared size instead of after the
                    // whole entry.
                    require(total <= expected.sizeBytes && total <= MAX_DATABASE_BYTES) {
                        "Die entpackte ASMAPS-Datenbank überschreitet ihre geprüfte Größe."
                    }
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
        }
        require(total == expected.sizeBytes) {
            "Die entpackte ASMAPS-Datenbank ist unvollständig."
        }
        // Each byte becomes two lowercase hex digits; Formatter treats a negative Byte as
        // unsigned, so -1 becomes "ff".
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(actual == expected.sha256) {
            "Die SHA-256-Prüfung der ASMAPS-Datenbank ist fehlgeschlagen."
        }
    }

    private fun readDatabase(
        source: Path,
        database: Path,
        manifestSchemaVersion: Int,
    ): ReferenceSelectionOverlay {
        // The SQLite header is 16 bytes, and anything shorter cannot be a database.
        require(Files.size(database) >= SQLITE_MAGIC.size) {
            "Die ASMAPS-Projektdatenbank ist leer."
        }
        Files.newInputStream(database).use { input ->
            val magic = input.readNBytes(SQLITE_MAGIC.size)
            require(magic.contentEquals(SQLITE_MAGIC)) {
                "Der ASMAPS-Inhalt ist keine SQLite-Datenbank."
            }
        }

        // Loads the sqlite-jdbc driver class so DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC")
        requireSqlitePathSupported(database)
        val uri = database.toAbsolutePath().toUri()
        // mode=ro asks SQLite to open the file read-only.
        DriverManager.getConnection("jdbc:sqlite:$uri?mode=ro").use { connection ->
            connection.configureDefensiveRead()
            connection.validateDatabase(manifestSchemaVersion)
            // Counts all area_points rows, including ones the later join would drop, so the limit
            // is conservative.
            val pointRows = connection.singleLong("SELECT COUNT(*) FROM area_points")
            val markerRows = connection.singleLong("SELECT COUNT(*) FROM markers")
            require(pointRows >= 0 && markerRows >= 0 && pointRows + markerRows <= MAX_POINTS) {
                "Die ASMAPS-Datei enthält mehr als 100.000 Referenzpunkte."
            }

            val pointsByArea = linkedMapOf<String, MutableList<GeoCoordinate>>()
            // The inner join drops points whose areaUuid has no area row, and sequence is used
            // only for ordering.
            connection.createStatement().use { statement ->
                statement.executeQuery(
                    "SELECT p.areaUuid, p.sequence, p.latitude, p.longitude " +
                        "FROM area_points p INNER JOIN areas a ON a.uuid = p.areaUuid " +
                        "ORDER BY p.areaUuid, p.sequence",
                ).use { result ->
                    while (result.next()) {
                        val coordinate = GeoCoordinate(
                            latitude = result.getDouble(3),
                            longitude = result.getDouble(4),
                        )
                        // Because results are sorted by areaUuid, each area's points arrive
                        // contiguously and in sequence order.
                        pointsByArea.getOrPut(result.getString(1)) { mutableListOf() }
                            .add(coordinate)
                    }
                }
            }

            val segments = pointsByArea.values.map { rawPoints ->
                val points = rawPoints.removeConsecutiveDuplicates()
                // A,B,A has three points but only two distinct ones, so it is rejected.
                require(points.size >= 3 && points.distinct().size >= 3) {
                    "Eine ASMAPS-Fläche besitzt weniger als drei verschiedene Punkte."
                }
                // Closes the ring when needed; A,B,C becomes A,B,C,A.
                val closed = if (points.first() == points.last()) points else points + points.first()
                ReferenceSegment(closed, ReferenceSegmentKind.AREA).also {
                    requireNotNull(it.polygonOrNull()) {
                        "Eine ASMAPS-Fläche besitzt keine gültige Geometrie."
                    }
                }
            }
            val markers = buildList {
                connection.createStatement().use { statement ->
                    statement.executeQuery(
                        "SELECT latitude, longitude FROM markers ORDER BY domainId",
                    ).use { result ->
                        while (result.next()) {
                            add(GeoCoordinate(result.getDouble(1), result.getDouble(2)))
                        }
                    }
                }
            }
            // Uses raw area points before deduplication together with markers, and only for bounds
            // and the returned points.
            val points = pointsByArea.values.flatten() + markers
            require(points.isNotEmpty()) {
                "Die ASMAPS-Datei enthält keine Flächen oder Marker."
            }
            val bounds = points.boundsOf()
            // For example, west -170 and east 170 span 340 degrees and are rejected, since
            // wrapping across the antimeridian is not modelled.
            require(bounds.east - bounds.west <= 180.0) {
                "ASMAPS-Geometrien über den 180. Längengrad werden nicht unterstützt."
            }
            return ReferenceSelectionOverlay(
                file = source,
                format = ReferenceFileFormat.ASMAPS,
                segments = segments,
                waypoints = markers,
                points = points,
                bounds = bounds,
            )
        }
    }

    /**
     * Applies only on Windows, where the absolute path must stay under 260 characters.
     */
    private fun requireSqlitePathSupported(database: Path) {
        val absolutePath = database.toAbsolutePath().normalize().toString()
        val windows = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)
        require(!windows || absolutePath.length < 260) {
            "Der portable Programmordner ist für SQLite zu tief verschachtelt. " +
                "Verschieben Sie den MapTools Converter in einen kürzeren Pfad."
        }
    }

    /**
     * Checks structure first (integrity, foreign keys, no triggers or views), then versions,
     * columns, metadata and the Room identity.
     */
    private fun Connection.validateDatabase(manifestSchemaVersion: Int) {
        // quick_check(1) returns at most one row, which is "ok" when no problem is found.
        require(singleText("PRAGMA quick_check(1)").equals("ok", ignoreCase = true)) {
            "Die ASMAPS-Datenbank hat die SQLite-Integritätsprüfung nicht bestanden."
        }
        // foreign_key_check returns one row per violation, so any row fails.
        createStatement().use { statement ->
            statement.executeQuery("PRAGMA foreign_key_check").use { result ->
                require(!result.next()) { "Die ASMAPS-Datenbank enthält ungültige Referenzen." }
            }
            statement.executeQuery(
                "SELECT name FROM sqlite_master WHERE type IN ('trigger', 'view') LIMIT 1",
            ).use { result ->
                require(!result.next()) {
                    "Die ASMAPS-Datenbank enthält nicht erlaubte Schemaobjekte."
                }
            }
        }

        // user_version must equal the manifest's projectSchemaVersion.
        val schemaVersion = singleLong("PRAGMA user_version").toInt()
        require(schemaVersion == manifestSchemaVersion) {
            "ASMAPS-Manifest und Datenbank verwenden unterschiedliche Projektschemata."
        }
        REQUIRED_COLUMNS.forEach { (table, expectedColumns) ->
            val actualColumns = tableColumns(table)
            require(actualColumns.containsAll(expectedColumns)) {
                "Die ASMAPS-Tabelle '$table' ist nicht kompatibel."
            }
        }
        // singleLong fails when no row with singletonId 1 exists.
        val projectSchema = singleLong(
            "SELECT schemaVersion FROM project_metadata WHERE singletonId = 1",
        )
        require(projectSchema == schemaVersion.toLong()) {
            "Die ASMAPS-Projektmetadaten verwenden ein anderes Schema."
        }
        val identity = singleText("SELECT identity_hash FROM room_master_table WHERE id = 42")
        // getValue cannot miss here because schemaVersion equals the manifest version, which
        // validateManifest already required to be a key.
        require(identity == ROOM_IDENTITIES.getValue(schemaVersion)) {
            "Die ASMAPS-Room-Datenbank besitzt eine unbekannte Identität."
        }
    }

    /**
     * query_only=ON blocks data changes, trusted_schema=OFF limits what schema-defined SQL may
     * call, and foreign_keys=ON enforces constraints.
     */
    private fun Connection.configureDefensiveRead() {
        createStatement().use { statement ->
            statement.execute("PRAGMA trusted_schema=OFF")
            statement.execute("PRAGMA query_only=ON")
            statement.execute("PRAGMA foreign_keys=ON")
        }
    }

    /**
     * Returns the first column of the first row, failing when the query yields no row.
     */
    private fun Connection.singleText(sql: String): String = createStatement().use { statement ->
        statement.executeQuery(sql).use { result ->
            require(result.next()) { "Erwarteter ASMAPS-Datenbankwert fehlt." }
            result.getString(1)
        }
    }

    private fun Connection.singleLong(sql: String): Long = createStatement().use { statement ->
        statement.executeQuery(sql).use { result ->
            require(result.next()) { "Erwarteter ASMAPS-Datenbankwert fehlt." }
            result.getLong(1)
        }
    }

    /**
     * Table names come only from REQUIRED_COLUMNS; an unknown table yields an empty set, so the
     * containsAll check fails.
     */
    private fun Connection.tableColumns(table: String): Set<String> = createStatement().use { statement ->
        statement.executeQuery("PRAGMA table_info('$table')").use { result ->
            buildSet {
                while (result.next()) add(result.getString("name"))
            }
        }
    }

    /**
     * Compares each point with the last kept one using equals; non-adjacent repeats stay.
     */
    private fun List<GeoCoordinate>.removeConsecutiveDuplicates(): List<GeoCoordinate> {
        val result = ArrayList<GeoCoordinate>(size)
        for (point in this) {
            if (result.lastOrNull() != point) result.add(point)
        }
        return result
    }

    /**
     * Callers must pass a non-empty list because minOf and maxOf throw on empty; readDatabase
     * checks this first.
     */
    private fun List<GeoCoordinate>.boundsOf(): GeoBounds {
        // Widens a zero-size range by a small padding, clamped to the given limits.
        fun nonDegenerate(
            minimum: Double,
            maximum: Double,
            lowerLimit: Double,
            upperLimit: Double,
        ): Pair<Double, Double> {
            if (minimum < maximum) return minimum to maximum
            // A single point at longitude 10 gives 9.99999..10.00001; at 180 the upper bound is
            // clamped to 180.
            val padding = 1e-5
            val lower = (minimum - padding).coerceAtLeast(lowerLimit)
            val upper = (maximum + padding).coerceAtMost(upperLimit)
            // If padding still leaves no positive width, the whole limit range is used.
            return if (lower < upper) lower to upper else lowerLimit to upperLimit
        }

        val minLongitude = minOf(GeoCoordinate::longitude)
        val maxLongitude = maxOf(GeoCoordinate::longitude)
        val (west, east) = nonDegenerate(
            minimum = minLongitude,
            maximum = maxLongitude,
            lowerLimit = -180.0,
            upperLimit = 180.0,
        )
        val minLatitude = minOf(GeoCoordinate::latitude)
        val maxLatitude = maxOf(GeoCoordinate::latitude)
        val (south, north) = nonDegenerate(
            minimum = minLatitude,
            maximum = maxLatitude,
            lowerLimit = -90.0,
            upperLimit = 90.0,
        )
        return GeoBounds(west = west, south = south, east = east, north = north)
    }

    /**
     * Looks up an entry that inspectEntries already required to be present.
     */
    private fun Map<String, ZipEntry>.required(name: String): ZipEntry = requireNotNull(this[name]) {
        "Der ASMAPS-Eintrag '$name' fehlt."
    }

    /**
     * Declared size and lowercase SHA-256 from checksums.json for the project database.
     */
    private data class DatabaseChecksum(
        val sizeBytes: Long,
        val sha256: String,
    )

    /**
     * Used with matchesAt at index 0 to detect a drive-letter prefix.
     */
    private val WINDOWS_DRIVE = Regex("^[A-Za-z]:")
    /**
     * Exactly 64 lowercase hex characters; input is lowercased before matching.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")
    /**
     * "SQLite format 3" plus a NUL byte, which is 16 bytes.
     */
    private val SQLITE_MAGIC = "SQLite format 3\u0000".toByteArray(StandardCharsets.US_ASCII)
    /**
     * Upper bound for uncompressed / compressed size of the database entry.
     */
    private const val MAX_COMPRESSION_RATIO = 200.0
}
