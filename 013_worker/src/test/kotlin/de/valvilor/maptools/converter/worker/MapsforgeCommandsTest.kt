/*
 * Runs the worker's mapsforge command on the two-cluster sample and reads its outputs directly:
 * the .map through the Mapsforge reader and the .poi as an SQLite database. The mapsforge helper
 * fixes the bounding box and turns every content group on except roads, which a caller may switch
 * off. mapWayNames and poiNames reduce each output to a format version plus a set of names, so
 * each assertion compares one pair. Later tests feed these outputs to mapsforge-source,
 * poi-convert and poi-merge.
 */
package de.valvilor.maptools.converter.worker

import org.junit.jupiter.api.io.TempDir
import org.mapsforge.core.model.Tile
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.reader.MapFile
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MapsforgeCommandsTest {
    @TempDir
    lateinit var directory: Path

    private fun mapsforge(
        input: Path,
        name: String,
        mapFormat: Int,
        poiSchema: Int,
        roads: Boolean = true,
    ): Pair<Path, Path> {
        val map = directory.resolve("$name.map")
        val poi = directory.resolve("$name.poi")
        // The bounding box 8.0..8.2 / 50.0..50.2 equals the sample's bounds, so both clusters lie
        // inside it.
        val run = runWorker(
            "mapsforge", "--input", input.toString(), "--map-output", map.toString(), "--poi-output", poi.toString(),
            "--map-format", "$mapFormat", "--poi-schema", "$poiSchema", "--processor", "ram",
            "--west", "8.0", "--south", "50.0", "--east", "8.2", "--north", "50.2",
            "--roads", "$roads", "--paths", "true", "--buildings", "true", "--land-water", "true", "--pois", "true",
            "--metadata", "true", "--temp-dir", directory.resolve("tmp").toString(),
        )
        assertEquals(0, run.exitCode, run.stderr)
        // A zero exit is not enough on its own: both the map phase and the POI phase must report
        // completion on stdout.
        assertTrue(run.completed("mapsforge-map") && run.completed("mapsforge-poi"), run.stdout)
        return map to poi
    }

    /** The names of the ways the .map holds at zoom 14 on the tiles of the sample area. */
    private fun mapWayNames(map: Path): Pair<Int, Set<String>> {
        val file = MapFile(map.toFile())
        try {
            val zoom: Byte = 14
            val names = mutableSetOf<String>()
            // The tile ranges cover the sample area at zoom 14. The y range runs from the north
            // latitude to the south one because tile y numbers grow southward.
            val xs = MercatorProjection.longitudeToTileX(8.0, zoom)..MercatorProjection.longitudeToTileX(8.2, zoom)
            val ys = MercatorProjection.latitudeToTileY(50.2, zoom)..MercatorProjection.latitudeToTileY(50.0, zoom)
            for (x in xs) for (y in ys) {
                // A null result for a tile is skipped. Only each way's name tag is kept, so
                // unnamed ways add nothing.
                file.readMapData(Tile(x, y, zoom, 256))?.ways?.forEach { way ->
                    way.tags.firstOrNull { it.key == "name" }?.let { names += it.value }
                }
            }
            return file.mapFileInfo.fileVersion to names
        } finally {
            file.close()
        }
    }

    private fun poiNames(poi: Path): Pair<String?, Set<String>> {
        DriverManager.getConnection("jdbc:sqlite:$poi").use { connection ->
            val version = connection.createStatement().executeQuery("SELECT value FROM metadata WHERE name = 'version'")
                .use { if (it.next()) it.getString(1) else null }
            val names = connection.createStatement().executeQuery("SELECT data FROM poi_data").use { result ->
                buildSet {
                    // Each row's data holds key=value entries separated by carriage returns. first
                    // throws if a row has no name= entry, and that fails the test.
                    while (result.next()) add(result.getString(1).split('\r').first { it.startsWith("name=") }.removePrefix("name="))
                }
            }
            return version to names
        }
    }

    @Test
    fun `mapsforge writes map format 5 with POI schema 4 and format 4 with schema 3, honouring the content flags`() {
        val input = samplePbf(directory, "sample")
        val (map5, poi4) = mapsforge(input, "v5", mapFormat = 5, poiSchema = 4)
        // Zoom 14 lies above the zoom-appear values 8 and 12 that MapsforgeTagMapping gives
        // primary and residential roads, so both named ways are expected.
        assertEquals(5 to setOf("Hauptstrasse", "Nebenweg"), mapWayNames(map5))
        assertEquals("4" to setOf("Kaffeehaus", "Gasthaus"), poiNames(poi4))

        val (map4, poi3) = mapsforge(input, "v4", mapFormat = 4, poiSchema = 3, roads = false)
        // With roads off, neither highway way is written, while the POI file still holds both
        // amenities.
        assertEquals(4 to emptySet(), mapWayNames(map4))
        assertEquals("3" to setOf("Kaffeehaus", "Gasthaus"), poiNames(poi3))
    }

    @Test
    fun `mapsforge-source turns a map back into a PBF for an area`() {
        val (map, _) = mapsforge(samplePbf(directory, "sample"), "source", mapFormat = 5, poiSchema = 4)
        val output = directory.resolve("from-map.osm.pbf")
        val run = runWorker(
            "mapsforge-source", "--input", map.toString(), "--output", output.toString(), "--namespace", "1",
            "--areas", WEST_RECTANGLE, "--temp-dir", directory.resolve("tmp").toString(),
        )
        assertEquals(0, run.exitCode, run.stderr)
        assertTrue(run.completed("mapsforge-source"), run.stdout)
        // The west rectangle (8.0..8.1 / 50.0..50.1) contains only way 10, so the rebuilt PBF
        // holds only its name.
        assertEquals(setOf("Hauptstrasse"), pbfWays(output).values.mapNotNull { it["name"] }.toSet())
    }

    @Test
    fun `poi-convert changes the schema and filters by area, poi-merge joins files and drops duplicates`() {
        val (_, west) = mapsforge(samplePbf(directory, "west", east = false), "west", mapFormat = 5, poiSchema = 4)
        val (_, all) = mapsforge(samplePbf(directory, "all"), "all", mapFormat = 5, poiSchema = 4)

        val v3 = directory.resolve("west-v3.poi")
        val convert = runWorker(
            "poi-convert", "--input", all.toString(), "--output", v3.toString(), "--source-schema", "4",
            "--target-schema", "3", "--areas", WEST_RECTANGLE,
        )
        assertEquals(0, convert.exitCode, convert.stderr)
        // Gasthaus at 50.155/8.145 lies outside the west rectangle, so converting the full file
        // with that area keeps only Kaffeehaus.
        assertEquals("3" to setOf("Kaffeehaus"), poiNames(v3))
        val v4 = directory.resolve("west-v4.poi")
        assertEquals(
            0,
            runWorker(
                "poi-convert", "--input", v3.toString(), "--output", v4.toString(), "--source-schema", "3",
                "--target-schema", "4",
            ).exitCode,
        )
        // Without --areas, the conversion back keeps all content and only the schema version
        // changes.
        assertEquals("4" to setOf("Kaffeehaus"), poiNames(v4))

        val merged = directory.resolve("merged.poi")
        val merge = runWorker(
            "poi-merge", "--input", west.toString(), "--source-schema", "4", "--input", all.toString(),
            "--source-schema", "4", "--output", merged.toString(), "--target-schema", "4",
            "--west", "8.0", "--south", "50.0", "--east", "8.2", "--north", "50.2",
        )
        assertEquals(0, merge.exitCode, merge.stderr)
        // The west file holds one POI and the full file holds two, giving 3 inputs. Kaffeehaus
        // occurs in both, so 1 duplicate is dropped and 2 remain.
        assertTrue("input=3 output=2 duplicates=1" in merge.stdout, merge.stdout)
        assertEquals("4" to setOf("Kaffeehaus", "Gasthaus"), poiNames(merged))
        assertTrue(Files.size(merged) > 0)
    }
}
