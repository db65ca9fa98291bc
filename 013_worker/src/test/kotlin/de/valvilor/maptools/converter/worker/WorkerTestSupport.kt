package de.valvilor.maptools.converter.worker

import crosby.binary.osmosis.OsmosisReader
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.pbf.OsmXmlPbfConverter
import org.openstreetmap.osmosis.core.container.v0_6.EntityContainer
import org.openstreetmap.osmosis.core.domain.v0_6.Way
import org.openstreetmap.osmosis.core.task.v0_6.Sink
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Exit code and output lines of one worker process. */
data class WorkerRun(val exitCode: Int, val stdout: String, val stderr: String) {
    fun completed(phase: String): Boolean = stdout.lines().any { "phase=$phase status=completed" in it }
}

/** Starts the worker the way the desktop does: a second JVM on this class path, one command per run. */
fun runWorker(vararg arguments: String): WorkerRun {
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    val logs = Files.createTempDirectory("worker-run-")
    val stdout = logs.resolve("out.txt")
    val stderr = logs.resolve("err.txt")
    val process = ProcessBuilder(
        listOf(
            java, "--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            "de.valvilor.maptools.converter.worker.WorkerMainKt",
        ) + arguments,
    ).directory(logs.toFile()).redirectOutput(stdout.toFile()).redirectError(stderr.toFile()).start()
    check(process.waitFor(120, TimeUnit.SECONDS)) { process.destroyForcibly(); "worker timed out" }
    return WorkerRun(process.exitValue(), Files.readString(stdout), Files.readString(stderr))
        .also { logs.toFile().deleteRecursively() }
}

/**
 * Two clusters of OSM data: a primary road and a café around 50.05/8.05 ("west", way 10, node 4) and a
 * residential road and a restaurant around 50.15/8.15 ("east", way 20, node 8).
 */
private val WEST = """
    <node id="1" version="1" lat="50.04" lon="8.04"/>
    <node id="2" version="1" lat="50.05" lon="8.05"/>
    <node id="3" version="1" lat="50.06" lon="8.06"/>
    <node id="4" version="1" lat="50.055" lon="8.045"><tag k="amenity" v="cafe"/><tag k="name" v="Kaffeehaus"/></node>
    <way id="10" version="1"><nd ref="1"/><nd ref="2"/><nd ref="3"/><tag k="highway" v="primary"/><tag k="name" v="Hauptstrasse"/></way>
"""
private val EAST = """
    <node id="5" version="1" lat="50.14" lon="8.14"/>
    <node id="6" version="1" lat="50.15" lon="8.15"/>
    <node id="7" version="1" lat="50.16" lon="8.16"/>
    <node id="8" version="1" lat="50.155" lon="8.145"><tag k="amenity" v="restaurant"/><tag k="name" v="Gasthaus"/></node>
    <way id="20" version="1"><nd ref="5"/><nd ref="6"/><nd ref="7"/><tag k="highway" v="residential"/><tag k="name" v="Nebenweg"/></way>
"""

/** Writes OSM XML for the given clusters and turns it into a PBF with the core's converter. */
fun samplePbf(directory: Path, name: String, west: Boolean = true, east: Boolean = true): Path {
    val xml = directory.resolve("$name.osm")
    Files.writeString(
        xml,
        """<?xml version="1.0" encoding="UTF-8"?>
<osm version="0.6" generator="test">
    <bounds minlat="50.0" minlon="8.0" maxlat="50.2" maxlon="8.2"/>
${if (west) WEST.trimIndent() else ""}
${if (east) EAST.trimIndent() else ""}
</osm>
""",
    )
    val pbf = directory.resolve("$name.osm.pbf")
    OsmXmlPbfConverter.convert(xml, InputFormat.OSM_XML, pbf)
    return pbf
}

/** The ways a PBF holds (id to tags), read with Osmosis's PBF reader. */
fun pbfWays(pbf: Path): Map<Long, Map<String, String>> {
    val ways = mutableMapOf<Long, Map<String, String>>()
    val reader = OsmosisReader(pbf.toFile())
    reader.setSink(object : Sink {
        override fun initialize(metaData: MutableMap<String, Any>?) = Unit
        override fun process(entityContainer: EntityContainer) {
            (entityContainer.entity as? Way)?.let { way -> ways[way.id] = way.tags.associate { it.key to it.value } }
        }
        override fun complete() = Unit
        override fun close() = Unit
    })
    reader.run()
    return ways
}

fun pbfWayIds(pbf: Path): Set<Long> = pbfWays(pbf).keys

/** The two sample areas: a rectangle around the west cluster and a 3 km circle around the east one. */
const val WEST_RECTANGLE = "r,8.0,50.0,8.1,50.1"
const val EAST_CIRCLE = "c,50.15,8.15,3.0"
