/*
 * Drives the desktop workflow's step functions and helpers directly against Compose mutableStateOf
 * holders, without rendering any UI, and checks the state they leave behind. Every test works in a
 * JUnit temporary directory that holds its inputs, outputs, worker temp files and logs. Messages
 * are compared against an English string catalogue. Several tests first prepare runtime
 * directories under that folder. Two tests convert the inline OSM XML to PBF before running the
 * Mapsforge worker, so the order is always XML, then PBF, then map or POI.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.mutableStateOf
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.MapsforgeMapMetadata
import de.valvilor.maptools.converter.core.MapsforgeProcessorType
import de.valvilor.maptools.converter.core.NormalizedMapArea
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import de.valvilor.maptools.converter.core.RectangleSelection
import de.valvilor.maptools.converter.core.pbf.OsmXmlPbfConverter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.zip.ZipFile
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import org.mapsforge.core.model.Tag
import org.mapsforge.core.model.Tile
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.reader.MapFile

class WorkflowStepsTest {
    /**
     * Under JUnit's default per-method lifecycle each test gets a fresh directory, so files
     * written by one test are not seen by another.
     */
    @TempDir
    lateinit var directory: Path

    /**
     * Assertions look up expected messages here instead of using literal text; only the
     * missing-key check at the end uses a literal.
     */
    private val strings = LocalizationCatalog.strings(AppLanguage.ENGLISH)

    /**
     * Three nodes inside the declared bounds, the first tagged as a cafe named Alpha, joined by
     * one primary road; the worker test later looks for exactly this road and this POI.
     */
    private val osmXml = """
        <?xml version="1.0" encoding="UTF-8"?>
        <osm version="0.6" generator="test">
          <bounds minlat="47.0" minlon="11.0" maxlat="47.1" maxlon="11.1"/>
          <node id="1" lat="47.01" lon="11.01" version="1"><tag k="name" v="Alpha"/><tag k="amenity" v="cafe"/></node>
          <node id="2" lat="47.05" lon="11.05" version="1"/>
          <node id="3" lat="47.09" lon="11.09" version="1"/>
          <way id="10" version="1"><nd ref="1"/><nd ref="2"/><nd ref="3"/><tag k="highway" v="primary"/></way>
        </osm>
    """.trimIndent()

    @Test
    fun `source step adds a readable file, rejects an unknown one with its reason and removes an input`() {
        PlatformDirectories.prepareRuntime(directory.resolve("app"), legacyDirectories = emptyList())
        val osm = directory.resolve("alps.osm").also { it.writeText(osmXml) }
        val unknown = directory.resolve("notes.txt").also { it.writeText("no map") }
        val inputFiles = mutableStateOf(emptyList<InputFileInfo>())
        // Both map and POI outputs start off, and adding map data is expected to switch the map
        // output on.
        val exportSelection = mutableStateOf(ExportSelection(mapsforgeMap = false, mapsforgePoi = false))
        val selectedAreas = mutableStateOf(emptyList<MapSelectionShape>())
        val inputErrors = mutableStateOf(emptyList<InputFileRejection>())
        val exportState = mutableStateOf<ExportUiState>(ExportUiState.Idle)
        // The furthest step starts at AREA and is expected to read SOURCE after inputs are chosen.
        val furthest = mutableStateOf(WorkflowStep.AREA)

        // The picker returns both files in one call; only the OSM file is expected to be added,
        // and the text file is expected to end up in inputErrors with the unknown-format reason.
        chooseInputs({ listOf(osm.toFile(), unknown.toFile()) }, strings, inputFiles, exportSelection, selectedAreas, inputErrors, exportState, furthest)

        val added = inputFiles.value.single()
        assertEquals(InputFormat.OSM_XML, added.format)
        // processingPath must name an existing regular file, not just any path.
        assertTrue(added.bounds != null && Files.isRegularFile(Path.of(added.processingPath)))
        assertTrue(exportSelection.value.mapsforgeMap, "map output turns on for new map data")
        assertEquals(listOf("notes.txt"), inputErrors.value.map { it.fileName })
        assertEquals(strings["error.unknown_format"], inputErrors.value.single().reason)
        assertEquals(WorkflowStep.SOURCE, furthest.value)

        // Passing the added entry removes it; with no map data left, the map output flag is
        // expected to be off again.
        updateSources(inputFiles, exportSelection, exportState, selectedAreas, furthest, added)
        assertTrue(inputFiles.value.isEmpty())
        assertEquals(false, exportSelection.value.mapsforgeMap)
    }

    @Test
    fun `converting a whole Mapsforge v5 file goes on to content and offers v4`() {
        // The arguments are in longitude-first order, as in the GeoJSON coordinates below: 11.0 to
        // 11.1 east and 47.0 to 47.1 north.
        val bounds = GeoBounds(11.0, 47.0, 11.1, 47.1)
        // sizeBytes is 1 and no file is written at this path, so the step has only the metadata to
        // go on. The 5 after the bounds is what the test name calls a v5 file.
        val map = InputFileInfo(
            path = directory.resolve("alps.map").toString(), name = "alps.map", sizeBytes = 1, format = InputFormat.MAPSFORGE_MAP,
            mapsforgeMetadata = MapsforgeMapMetadata(bounds, 5, 0, 17, null, null),
        )
        val inputFiles = mutableStateOf(listOf(map))
        val exportSelection = mutableStateOf(ExportSelection())
        val selectedAreas = mutableStateOf(emptyList<MapSelectionShape>())
        val currentStep = mutableStateOf(WorkflowStep.SOURCE)
        val whole = listOf<MapSelectionShape>(RectangleSelection(NormalizedMapArea.Full))

        // Both step holders start at SOURCE. The call is expected to advance to CONTENT, store
        // exactly the whole-area list and, because the source is v5, switch the output version to
        // V4.
        resetAndNext(whole, inputFiles.value.toInputSourceSet(), selectedAreas, exportSelection, inputFiles, currentStep, mutableStateOf(WorkflowStep.SOURCE))

        assertEquals(WorkflowStep.CONTENT, currentStep.value)
        assertEquals(whole, selectedAreas.value)
        assertEquals(MapFormatVersion.V4, exportSelection.value.mapFormatVersion)
    }

    @Test
    fun `area step reads GeoJSON, GPX and GeoPackage reference files and rejects other files`() {
        val geoJson = directory.resolve("track.geojson").also {
            // The ring ends on its first position, so it forms one closed polygon, and the bounds
            // are the ring's extremes.
            it.writeText("""{"type":"FeatureCollection","features":[{"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[[[11.0,47.0],[11.1,47.0],[11.1,47.1],[11.0,47.0]]]}}]}""")
        }
        val overlay = ReferenceSelectionImporter.read(geoJson)
        assertEquals(ReferenceFileFormat.GEOJSON, overlay.format)
        assertEquals(GeoBounds(11.0, 47.0, 11.1, 47.1), overlay.bounds)
        assertEquals(1, overlay.closedPolygonSegments.size)

        val gpx = directory.resolve("walk.gpx").also {
            it.writeText(
                """<?xml version="1.0"?><gpx version="1.1" creator="t" xmlns="http://www.topografix.com/GPX/1/1">
                  <wpt lat="47.02" lon="11.02"><name>Hut</name></wpt>
                  <trk><trkseg><trkpt lat="47.0" lon="11.0"/><trkpt lat="47.05" lon="11.08"/></trkseg></trk></gpx>""",
            )
        }
        val track = ReferenceSelectionImporter.read(gpx)
        assertEquals(1, track.waypoints.size)
        // The GPX has two track points and one waypoint, and three points are expected, so the
        // count includes the waypoint.
        assertEquals(3, track.points.size)

        // A GeoPackage stores x (longitude) before y, in a little-endian GP header followed by WKB.
        val geoPackage = directory.resolve("parcels.gpkg")
        // A minimal GeoPackage built with plain SQL: one WGS 84 reference system with id 4326, one
        // feature table listed in gpkg_contents, and its geometry column.
        DriverManager.getConnection("jdbc:sqlite:$geoPackage").use { connection ->
            connection.createStatement().use { statement ->
                statement.executeUpdate("CREATE TABLE gpkg_spatial_ref_sys(srs_name TEXT, srs_id INTEGER PRIMARY KEY, organization TEXT, organization_coordsys_id INTEGER, definition TEXT)")
                statement.executeUpdate("INSERT INTO gpkg_spatial_ref_sys VALUES('WGS 84', 4326, 'EPSG', 4326, '')")
                statement.executeUpdate("CREATE TABLE gpkg_contents(table_name TEXT PRIMARY KEY, data_type TEXT)")
                statement.executeUpdate("INSERT INTO gpkg_contents VALUES('parcels', 'features')")
                statement.executeUpdate("CREATE TABLE gpkg_geometry_columns(table_name TEXT, column_name TEXT, srs_id INTEGER)")
                statement.executeUpdate("INSERT INTO gpkg_geometry_columns VALUES('parcels', 'geom', 4326)")
                statement.executeUpdate("CREATE TABLE parcels(geom BLOB)")
            }
            val ring = listOf(11.0 to 47.0, 11.1 to 47.0, 11.1 to 47.1, 11.0 to 47.0)
            // 8 header bytes (magic, version 0, flags 1 for little-endian with no envelope, SRS id
            // 4326), then 13 WKB bytes (byte order 1, type 3 for polygon, one ring, point count),
            // then 16 bytes per point: 8 + 13 + 4 × 16 = 85 bytes.
            val geometry = ByteBuffer.allocate(8 + 13 + ring.size * 16).order(ByteOrder.LITTLE_ENDIAN)
                .put('G'.code.toByte()).put('P'.code.toByte()).put(0).put(1).putInt(4326)
                .put(1).putInt(3).putInt(1).putInt(ring.size)
            ring.forEach { (x, y) -> geometry.putDouble(x).putDouble(y) }
            // array() returns the whole backing array; the buffer was sized exactly, so no unused
            // bytes are stored.
            connection.prepareStatement("INSERT INTO parcels VALUES(?)").use { it.setBytes(1, geometry.array()); it.executeUpdate() }
            // An empty geometry (flag bit 4) fills its envelope with NaN.
            val empty = ByteBuffer.allocate(8 + 32).order(ByteOrder.LITTLE_ENDIAN)
                .put('G'.code.toByte()).put('P'.code.toByte()).put(0).put(0b0001_0011).putInt(4326)
            // Flags 0b0001_0011 also set envelope code 1, which is four doubles or 32 bytes. That
            // is why the buffer is 8 + 32 with no WKB body after the envelope.
            repeat(4) { empty.putDouble(Double.NaN) }
            connection.prepareStatement("INSERT INTO parcels VALUES(?)").use { it.setBytes(1, empty.array()); it.executeUpdate() }
        }
        val parcels = ReferenceSelectionImporter.read(geoPackage)
        assertEquals(ReferenceFileFormat.GEOPACKAGE, parcels.format)
        // The empty row is expected to add no polygon and not widen the bounds, so only the ring's
        // extent and one segment remain.
        assertEquals(GeoBounds(11.0, 47.0, 11.1, 47.1), parcels.bounds)
        assertEquals(1, parcels.closedPolygonSegments.size)

        // a.txt is never created; reading it is expected to fail with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { ReferenceSelectionImporter.read(directory.resolve("a.txt")) }
    }

    @Test
    fun `content step sets the package default once two package outputs are chosen`() {
        val selection = mutableStateOf(ExportSelection(mapsforgeMap = true, mapsforgePoi = false))
        // Going from one package output to two (map plus POI) is expected to switch
        // mapToolsPackage on.
        changeExportSelection(selection, selection.value.copy(mapsforgePoi = true))
        assertTrue(selection.value.mapToolsPackage)
        // A later choice at two or more outputs is kept.
        changeExportSelection(selection, selection.value.copy(mapToolsPackage = false))
        assertEquals(false, selection.value.mapToolsPackage)
        // filteredPbf alone is not a package output, so the requested package is expected to be
        // dropped.
        changeExportSelection(selection, ExportSelection(mapsforgeMap = false, mapsforgePoi = false, filteredPbf = true, mapToolsPackage = true))
        assertEquals(false, selection.value.mapToolsPackage, "no package without a package output")

        // The base path alps gets the _MAP suffix on both the ZIP and the map target.
        val targets = ExportTargets.fromSelectedBase(directory.resolve("alps"), ExportSelection(mapsforgeMap = true, mapsforgePoi = true, mapToolsPackage = true))
        assertEquals("alps_MAP.zip", targets.mapToolsPackage?.fileName.toString())
        assertEquals("alps_MAP.map", targets.mapsforgeMap?.fileName.toString())
    }

    @Test
    fun `export writes a package whose manifest lists each file with its checksum, and rejects a broken map`() {
        // 2048 bytes that count 0 to 255 over and over, since toByte wraps. They can be packed and
        // hashed, but they are not a Mapsforge file, which the validation check at the end relies
        // on.
        val map = directory.resolve("alps_MAP.map").also { Files.write(it, ByteArray(2048) { index -> index.toByte() }) }
        // The ExportSelection() defaults fill in the version and format fields, and the map is the
        // only output passed in.
        val request = MapToolsPackageRequestFactory.fromValidatedOutputs(
            target = directory.resolve("alps_MAP.zip"),
            title = "alps",
            producerVersion = "1.0.0",
            bounds = GeoBounds(11.0, 47.0, 11.1, 47.1),
            mapOutput = map,
            mapFormatVersion = ExportSelection().mapFormatVersion,
            poiOutput = null,
            poiSchemaVersion = ExportSelection().poiSchemaVersion,
            elevationOutput = null,
            elevationFormat = ExportSelection().elevationOutputFormat,
            elevationMetadata = null,
        )
        val result = MapToolsPackageWriter.create(request)
        ZipFile(result.path.toFile()).use { zip ->
            val manifest = zip.getInputStream(zip.getEntry("maptools-package.json")).readBytes().decodeToString()
            // The checksum is computed separately from the file bytes. The manifest must contain
            // it as lowercase hex from toHex, along with the quoted archive path.
            val sha = java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(map)).toHex()
            assertTrue(sha in manifest && "\"alps_MAP.map\"" in manifest)
            // ZipEntry.size is the uncompressed size, so this checks that all 2048 bytes were
            // stored, whatever the compression.
            assertEquals(2048, zip.getEntry("alps_MAP.map").size)
        }
        assertFailsWith<Exception> {
            // The same bytes that packing accepted must fail Mapsforge map validation.
            ExportOutputValidator.validateMapsforgeMap(map, GeoBounds(11.0, 47.0, 11.1, 47.1), ExportSelection().mapFormatVersion)
        }
    }

    @Test
    fun `Mapsforge export runs the worker from this class path and writes a map with the input's road and POI`() {
        val osm = directory.resolve("alps.osm").also { it.writeText(osmXml) }
        // The worker is given PBF, so the XML is converted first.
        val pbf = directory.resolve("alps.osm.pbf").also { OsmXmlPbfConverter.convert(osm, InputFormat.OSM_XML, it) }
        val map = directory.resolve("alps.map")
        val poi = directory.resolve("alps.poi")
        // Map and POI targets are both given, and the result must report exactly these two paths
        // as outputs.
        val result = WorkerLauncher.mapsforge(
            pbf, map, poi, GeoBounds(11.0, 47.0, 11.1, 47.1), ContentSelection(), MapFormatVersion.V5, PoiSchemaVersion.V4,
            temporaryDirectory = directory.resolve("tmp"), logDirectory = directory.resolve("logs"),
        )
        assertEquals(setOf(map, poi), result.outputs.keys)
        ExportOutputValidator.validateMapsforgePoi(poi, PoiSchemaVersion.V4)
        // Finds the 256-pixel tile that contains a coordinate at the given zoom, using Mercator
        // tile math.
        fun tile(latitude: Double, longitude: Double, zoom: Byte) =
            Tile(MercatorProjection.longitudeToTileX(longitude, zoom), MercatorProjection.latitudeToTileY(latitude, zoom), zoom, 256)
        val file = MapFile(map.toFile())
        try {
            // At zoom 14 the tile around the middle node must hold the primary road; at zoom 17
            // the tile around node 1 must hold the POI named Alpha.
            assertTrue(file.readMapData(tile(47.05, 11.05, 14)).ways.any { Tag("highway", "primary") in it.tags })
            assertTrue(file.readMapData(tile(47.01, 11.01, 17)).pois.any { Tag("name", "Alpha") in it.tags })
        } finally {
            // Closes the map file even when an assertion above fails.
            file.close()
        }
    }

    @Test
    fun `a POI export switched off stays off as inputs are added, and a filtered PBF exports with the POI source's POI`(): Unit = runBlocking {
        PlatformDirectories.prepareRuntime(directory.resolve("app"), legacyDirectories = emptyList())
        val osm = directory.resolve("alps.osm").also { it.writeText(osmXml) }
        val pbf = directory.resolve("alps.osm.pbf").also { OsmXmlPbfConverter.convert(osm, InputFormat.OSM_XML, it) }
        val poi = directory.resolve("alps.poi")
        // The map target is null, so only a POI file is produced, and it then serves as a POI-only
        // input.
        WorkerLauncher.mapsforge(
            pbf, null, poi, GeoBounds(11.0, 47.0, 11.1, 47.1), ContentSelection(), MapFormatVersion.V5, PoiSchemaVersion.V4,
            temporaryDirectory = directory.resolve("tmp"), logDirectory = directory.resolve("logs"),
        )
        val inputFiles = mutableStateOf(emptyList<InputFileInfo>())
        val exportSelection = mutableStateOf(ExportSelection())
        val selectedAreas = mutableStateOf(emptyList<MapSelectionShape>())
        val exportState = mutableStateOf<ExportUiState>(ExportUiState.Idle)
        fun choose(file: Path) = chooseInputs(
            { listOf(file.toFile()) }, strings, inputFiles, exportSelection, selectedAreas, mutableStateOf(emptyList()), exportState,
            mutableStateOf(WorkflowStep.SOURCE),
        )
        choose(poi)
        // POI output is switched off by hand after the POI source is added; adding the PBF
        // afterwards must not switch it back on.
        exportSelection.value = exportSelection.value.copy(mapsforgePoi = false)
        choose(pbf)
        assertEquals(false, exportSelection.value.mapsforgePoi)

        // Map output off, POI output and filtered PBF on; the export is expected to complete using
        // both inputs.
        exportSelection.value = exportSelection.value.copy(mapsforgeMap = false, mapsforgePoi = true, filteredPbf = true)
        val whole = listOf<MapSelectionShape>(RectangleSelection(NormalizedMapArea.Full))
        selectedAreas.value = whole
        val exportJob = mutableStateOf<Job?>(null)
        // The output-base picker returns a folder under the temporary directory and the overwrite
        // check always answers true. startExport must store its job in exportJob, since the next
        // line dereferences it with !!.
        startExport(
            whole, strings, { directory.resolve("out").toFile() }, { true }, this, inputFiles, selectedAreas, exportState,
            exportSelection, {}, mutableStateOf(ContentSelection()), exportJob,
        )
        exportJob.value!!.join()
        // On failure, the Failed message becomes the assertion message, so the cause shows in the
        // test report.
        assertIs<ExportUiState.Completed>(exportState.value, (exportState.value as? ExportUiState.Failed)?.message)
    }

    @Test
    fun `a RAM map run that fails for another reason is not retried, one that ran out of memory is retried with HD`() {
        // The text is not PBF data, so the worker fails for a reason other than running out of
        // memory.
        val broken = directory.resolve("broken.osm.pbf").also { it.writeText("no map data") }
        val lines = mutableListOf<String>()
        val failure = assertFailsWith<WorkerExecutionException> {
            WorkerLauncher.mapsforge(
                broken, directory.resolve("broken.map"), null, GeoBounds(11.0, 47.0, 11.1, 47.1), ContentSelection(),
                MapFormatVersion.V5, PoiSchemaVersion.V4,
                temporaryDirectory = directory.resolve("tmp"), logDirectory = directory.resolve("logs"), onLogLine = { lines += it },
            )
        }
        // Each worker log starts with the JVM's echo of JAVA_TOOL_OPTIONS, which names ExitOnOutOfMemoryError.
        assertTrue("ExitOnOutOfMemoryError" in Files.readString(failure.logPath))
        // No fallback status line may appear in the forwarded log lines for this failure; if one
        // does, all lines are printed as the failure message.
        assertTrue(lines.none { "status=fallback" in it }, lines.joinToString("\n"))
        // The fallback decision is checked directly: a RAM run whose output reports a Java heap
        // OutOfMemoryError, with false as the third argument, must move to HD.
        assertEquals(
            MapsforgeProcessorType.HD,
            mapsforgeFallbackProcessor(MapsforgeProcessorType.RAM, "Terminating due to java.lang.OutOfMemoryError: Java heap space", false),
        )
    }

    @Test
    fun `update check finds a newer release, reports the current one, and fails on a bad catalogue`(): Unit = runBlocking {
        // Tab-separated lines: the schema version, the catalogue locale and the latest version,
        // then release rows (version, a date, a title and a text), each followed by its change
        // rows.
        val catalogue = """
            schemaVersion	1
            locale	en
            latestVersion	1.2.0
            release	1.0.0	2026-01-10	First	The first release.
            change	1.0.0	Maps for areas
            release	1.2.0	2026-06-01	Second	Elevation output.
            change	1.2.0	GeoTIFF elevation
        """.trimIndent().toByteArray()
        // The stub returns the same bytes for every language, so no network is used and the
        // language outcome depends only on the catalogue's locale line.
        val checker = AppUpdateChecker(object : AppUpdateCatalogDownloader {
            override suspend fun download(language: AppLanguage): ByteArray = catalogue
        })
        val available = assertIs<AppUpdateCheckResult.Available>(checker.check("1.0.0", AppLanguage.ENGLISH))
        // From 1.0.0, only the newer 1.2.0 is listed; the running release is not.
        assertEquals(listOf("1.2.0"), available.releases.map { it.version.toString() })
        // 1.2 must match release 1.2.0, so a version with no patch part compares equal to one
        // whose patch is 0.
        val current = assertIs<AppUpdateCheckResult.UpToDate>(checker.check("1.2", AppLanguage.ENGLISH))
        assertEquals("Second", current.currentRelease?.title)
        // The catalogue names locale en, so a German check must fail.
        assertIs<AppUpdateCheckResult.Failed>(checker.check("1.0.0", AppLanguage.GERMAN))
    }

    @Test
    fun `the header language change loads a full catalogue in every language`() {
        val english = LocalizationCatalog.keys(AppLanguage.ENGLISH)
        // Every language must have exactly the English key set.
        AppLanguage.entries.forEach { language -> assertEquals(english, LocalizationCatalog.keys(language)) }
        assertEquals("Gebiet", LocalizationCatalog.strings(AppLanguage.GERMAN)["step.area"])
        // A missing key returns the key in brackets instead of throwing.
        assertEquals("[no.such.key]", strings["no.such.key"])
    }
}
