/*
 * Covers the PBF command-line tools end to end on a PBF converted from SampleFiles.OSM_XML. The
 * tools are MTCI build, validate, write, spatial selection, the inspector modes and OSM XML
 * conversion from plain, gzip and bzip2 input. Each tool's top-level main is called by reflection
 * with string arguments. Object counts are read back through the decode benchmark's JSON report,
 * so that benchmark also checks every PBF a test writes.
 */
package de.valvilor.maptools.converter.core

import de.valvilor.maptools.converter.core.mtci.MtciIntegrityValidator
import de.valvilor.maptools.converter.core.mtci.MtciSelectionMaterializer
import de.valvilor.maptools.converter.core.mtci.MtciSpatialSelector
import de.valvilor.maptools.converter.core.pbf.OsmXmlPbfConverter
import de.valvilor.maptools.converter.core.pbf.PbfHeaderReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class PbfToolsTest {
    @TempDir
    lateinit var directory: Path

    /**
     * Rebuilt in each test's own temporary directory, so the tests share no files.
     */
    private fun samplePbf(): Path {
        val xml = Files.writeString(directory.resolve("sample.osm"), SampleFiles.OSM_XML)
        val pbf = directory.resolve("sample.osm.pbf")
        OsmXmlPbfConverter.convert(xml, InputFormat.OSM_XML, pbf)
        return pbf
    }

    /**
     * main is a top-level function of the named Kt class, so it is static and invoked with a null
     * receiver; every argument goes through toString, so a Path becomes its path string and 8.0
     * becomes "8.0".
     */
    private fun runMain(className: String, vararg arguments: Any) {
        Class.forName("de.valvilor.maptools.converter.core.$className")
            .getMethod("main", Array<String>::class.java)
            .invoke(null, arguments.map(Any::toString).toTypedArray())
    }

    /** Node, way and relation counts of a PBF, as the decode benchmark reports them. */
    private fun counts(pbf: Path): List<Long> {
        // The report must contain `"key": digits` with exactly one space after the colon, or find
        // returns null and the !! throws.
        val report = Files.createTempFile(directory, "report", ".json")
        runMain("pbf.ParallelPbfBenchmarkCliKt", pbf, report, 2)
        val json = Files.readString(report)
        return listOf("nodeCount", "wayCount", "relationCount").map { key ->
            Regex("\"$key\": (\\d+)").find(json)!!.groupValues[1].toLong()
        }
    }

    @Test
    fun `MTCI builder, validator and PBF writer round-trip a PBF`() {
        val pbf = samplePbf()
        val mtci = directory.resolve("mtci")
        val output = directory.resolve("out.osm.pbf")
        runMain("mtci.MtciBuilderCliKt", pbf, mtci, 4, 2)
        runMain("mtci.MtciValidateCliKt", mtci)
        // The last four arguments are west, south, east and north, the same order as the GeoBounds
        // checked below.
        runMain("pbf.MtciPbfWriterCliKt", mtci, output, 8.0, 50.0, 8.05, 50.05)

        // All 7 nodes are written although only 4 lie in the area, because relation 20 keeps way
        // 11 and with it nodes 5, 6 and 7.
        assertEquals(listOf(7L, 2L, 1L), counts(output))
        // The header carries the requested area, not the extent of the data written.
        assertEquals(GeoBounds(8.0, 50.0, 8.05, 50.05), PbfHeaderReader.read(output).bounds)
    }

    @Test
    fun `spatial selection keeps referenced objects and the result stays closed`() {
        val pbf = samplePbf()
        val mtci = directory.resolve("mtci")
        runMain("mtci.MtciBuilderCliKt", pbf, mtci, 2, 1)
        // Only the town node, the cafe and the road lie inside; the relation holding the town pulls
        // in the residential ring outside the area.
        val selection = MtciSpatialSelector.analyze(mtci, GeoBounds(8.0, 50.0, 8.05, 50.05))
        // Nodes 5, 6 and 7 lie at 50.08° to 50.09° N, outside the 50.05° north edge; the other
        // four lie between 50.01° and 50.04°.
        assertEquals(setOf(1L, 3L, 4L, 8L), selection.nodesInsideBounds)
        // Way 10 joins nodes 3 and 8, both inside; way 11 is only there as a member of relation
        // 20.
        assertEquals(setOf(10L, 11L), selection.selectedWayIds)
        assertEquals(setOf(20L), selection.selectedRelationIds)

        val report = MtciSelectionMaterializer.materialize(mtci, selection, directory.resolve("selected"))
        // 4 inside nodes plus the 3 ring nodes 5, 6 and 7 give 7.
        assertEquals(7L, report.nodeCount)
        assertEquals(0L, report.omittedRelationMembers)
        assertTrue(MtciIntegrityValidator.validate(directory.resolve("selected")).valid)
    }

    @Test
    fun `inspector scans, decodes, previews and stores the block index, benchmark writes its report`() {
        val pbf = samplePbf()
        val index = directory.resolve("sample.idx")
        runMain("pbf.PbfInspectorCliKt", pbf)
        runMain("pbf.PbfInspectorCliKt", "--decode", pbf, index)
        runMain("pbf.PbfInspectorCliKt", "--preview", pbf)
        // Only the --decode run gets an index path, so a non-empty file shows that mode stored it.
        assertTrue(Files.size(index) > 0)
        assertEquals(listOf(7L, 2L, 1L), counts(pbf))
    }

    @Test
    fun `OSM XML, gzip and bzip2 input convert to the same PBF content`() {
        val xml = Files.writeString(directory.resolve("sample.osm"), SampleFiles.OSM_XML)
        val inputs = listOf(
            xml to InputFormat.OSM_XML,
            SampleFiles.gzip(xml, directory.resolve("sample.osm.gz")) to InputFormat.OSM_XML_GZIP,
            SampleFiles.bzip2(xml, directory.resolve("sample.osm.bz2")) to InputFormat.OSM_XML_BZIP2,
        )
        // The index gives each conversion its own output name, so no run overwrites another.
        inputs.forEachIndexed { number, (input, format) ->
            assertEquals(format, InputFileInspector.detectFormat(input.fileName.toString()))
            val output = directory.resolve("converted-$number.osm.pbf")
            val report = OsmXmlPbfConverter.convert(input, format, output)
            // The bounds are the extremes of the seven nodes: 8.01° to 8.09° E and 50.01° to
            // 50.09° N.
            assertEquals(GeoBounds(8.01, 50.01, 8.09, 50.09), report.bounds)
            assertEquals(listOf(7L, 2L, 1L), counts(output))
            assertEquals(report.bounds, PbfHeaderReader.read(output).bounds)
        }
    }
}
