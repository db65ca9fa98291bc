/*
 * Checks the worker's crop and combine commands on PBFs built from the sample clusters, judging
 * each result by the way ids it holds: way 10 for the west cluster and way 20 for the east one.
 * The crop helper passes cache and temp directories inside the test directory and appends the area
 * arguments as given, so a caller can use either --areas or the bounding-box flags.
 */
package de.valvilor.maptools.converter.worker

import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PbfCommandsTest {
    @TempDir
    lateinit var directory: Path

    private fun crop(input: Path, name: String, vararg area: String): Pair<WorkerRun, Path> {
        val output = directory.resolve("$name.osm.pbf")
        val run = runWorker(
            "crop", "--input", input.toString(), "--output", output.toString(),
            "--cache-dir", directory.resolve("cache").toString(), "--temp-dir", directory.resolve("tmp").toString(),
            *area,
        )
        return run to output
    }

    @Test
    fun `crop keeps the ways of a rectangle, a circle and two areas through the MTCI fast path`() {
        val input = samplePbf(directory, "sample")
        val expected = mapOf(
            WEST_RECTANGLE to setOf(10L),
            EAST_CIRCLE to setOf(20L),
            "$WEST_RECTANGLE;$EAST_CIRCLE" to setOf(10L, 20L),
        )
        // The index gives each run its own output file. The area string serves as the assertion
        // message, so a failure names its case.
        expected.entries.forEachIndexed { index, (areas, ways) ->
            val (run, output) = crop(input, "crop-$index", "--areas", areas)
            assertEquals(0, run.exitCode, run.stderr)
            assertTrue(run.completed("mtci-pbf"), run.stdout)
            assertEquals(ways, pbfWayIds(output), areas)
        }
    }

    @Test
    fun `crop falls back to Osmosis for a rectangle when the fast path fails, but not for a circle`() {
        val input = samplePbf(directory, "sample")
        // A regular file where the cache folder should be makes the MTCI fast path fail.
        val blockedCache = Files.writeString(directory.resolve("blocked"), "")
        val rectangle = directory.resolve("osmosis.osm.pbf")
        // This run passes no --temp-dir and gives the rectangle as bounding-box flags instead of
        // --areas.
        val run = runWorker(
            "crop", "--input", input.toString(), "--output", rectangle.toString(), "--cache-dir", blockedCache.toString(),
            "--west", "8.0", "--south", "50.0", "--east", "8.1", "--north", "50.1",
        )
        assertEquals(0, run.exitCode, run.stderr)
        // The fallback is reported on stderr, yet the output still holds only way 10.
        assertTrue("phase=crop status=fallback" in run.stderr)
        assertEquals(setOf(10L), pbfWayIds(rectangle))

        val circle = directory.resolve("circle.osm.pbf")
        val failed = runWorker(
            "crop", "--input", input.toString(), "--output", circle.toString(), "--cache-dir", blockedCache.toString(),
            "--areas", EAST_CIRCLE,
        )
        // A circle gets no fallback: the run ends with exit 1 and leaves no output file behind.
        assertEquals(1, failed.exitCode)
        assertTrue("status=failed" in failed.stderr)
        assertFalse(Files.exists(circle))
    }

    @Test
    fun `combine merges two sources for an area`() {
        val west = samplePbf(directory, "west", east = false)
        val east = samplePbf(directory, "east", west = false)
        val output = directory.resolve("combined.osm.pbf")
        // Each input holds only one cluster, so way 10 can come only from west and way 20 only
        // from east. Finding both shows that the merge kept both sources.
        val run = runWorker(
            "combine", "--input", west.toString(), "--input", east.toString(), "--output", output.toString(),
            "--cache-dir", directory.resolve("cache").toString(), "--temp-dir", directory.resolve("tmp").toString(),
            "--areas", "$WEST_RECTANGLE;$EAST_CIRCLE",
        )
        assertEquals(0, run.exitCode, run.stderr)
        assertTrue(run.completed("combine-merge"), run.stdout)
        assertEquals(setOf(10L, 20L), pbfWayIds(output))
    }
}
