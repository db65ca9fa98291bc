/*
 * Runs the worker with four bad invocations and requires each to exit with 1 and to print a failed
 * status line on stderr.
 */
package de.valvilor.maptools.converter.worker

import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkerFailureTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `an unknown command, a bad argument or a missing input ends with exit 1 and a failed status`() {
        val missing = directory.resolve("missing.osm.pbf").toString()
        val output = directory.resolve("out.osm.pbf").toString()
        listOf(
            arrayOf("unknown"),
            arrayOf("crop", "--input"),
            arrayOf("crop", "--input", missing, "--output", output, "--areas", WEST_RECTANGLE),
            arrayOf("elevation", "--input", missing, "--output", output, "--format", "GEOTIFF", "--areas", WEST_RECTANGLE),
        ).forEach { arguments ->
            val run = runWorker(*arguments)
            // The joined arguments name the failing case.
            assertEquals(1, run.exitCode, arguments.joinToString(" "))
            assertTrue(run.stderr.lines().any { it.startsWith("MTC-WORKER status=failed message=") }, run.stderr)
        }
    }
}
