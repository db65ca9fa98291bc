package de.valvilor.maptools.converter.core.mapsforge

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.pbf.MtciPbfWritePhase
import de.valvilor.maptools.converter.core.pbf.MtciPbfWriteProgress
import de.valvilor.maptools.converter.core.pbf.PbfHeaderReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** sample.map was written by the Debian Mapsforge map writer from SampleFiles.OSM_XML. */
class MapsforgeMapSourceTest {
    @TempDir
    lateinit var directory: Path

    private fun sampleMap(): Path = directory.resolve("sample.map").also { target ->
        javaClass.getResourceAsStream("/sample.map")!!.use { Files.copy(it, target) }
    }

    @Test
    fun `a Mapsforge map is read back as OSM data for an area`() {
        val map = sampleMap()
        val metadata = MapsforgeMapSource.readMetadata(map)
        assertEquals(GeoBounds(8.0, 50.0, 8.1, 50.1), metadata.bounds)

        val output = directory.resolve("from-map.osm.pbf")
        val area = GeoBounds(8.0, 50.0, 8.05, 50.05)
        val report = MapsforgeMapSource.exportToPbf(map, output, area, temporaryDirectory = directory.resolve("tmp"))
        // The writer cut the road at a tile edge into two ways of two vertices each; with the town
        // and cafe POIs that makes six nodes. The residential ring lies outside the area.
        assertEquals(2L, report.wayCount)
        assertEquals(6L, report.nodeCount)
        assertEquals(0L, report.relationCount)
        assertEquals(area, PbfHeaderReader.read(output).bounds)
    }

    @Test
    fun `write progress totals include the areas joined after reading`() {
        val progress = mutableListOf<MtciPbfWriteProgress>()
        val output = directory.resolve("all.osm.pbf")
        MapsforgeMapSource.exportToPbf(
            sampleMap(), output, GeoBounds(8.0, 50.0, 8.1, 50.1),
            onProgress = { progress += it }, temporaryDirectory = directory.resolve("tmp"),
        )
        // The residential ring is queued as an area while reading and becomes a way when writing.
        val lastOfPhase = progress.groupBy { it.phase }.mapValues { it.value.last() }
        assertEquals(setOf(MtciPbfWritePhase.NODES, MtciPbfWritePhase.WAYS), lastOfPhase.keys)
        lastOfPhase.values.forEach { assertEquals(it.writtenObjects, it.expectedObjects, it.toString()) }
    }

    @Test
    fun `the map preview is built once and then served from the cache`() {
        val map = sampleMap()
        val cache = directory.resolve("cache")
        val bounds = GeoBounds(8.0, 50.0, 8.1, 50.1)
        val built = MapsforgeMapSource.loadOrBuildPreview(map, bounds, cache)
        assertFalse(built.loadedFromCache)
        assertTrue(built.dataset.polylines.isNotEmpty())
        assertEquals(listOf("Alpha", "Hauptstrasse"), built.dataset.labels.map { it.text }.distinct())
        val cached = MapsforgeMapSource.loadOrBuildPreview(map, bounds, cache)
        assertTrue(cached.loadedFromCache)
        assertEquals(built.dataset.polylines.size, cached.dataset.polylines.size)
        assertEquals(built.dataset.labels, cached.dataset.labels)
    }
}
