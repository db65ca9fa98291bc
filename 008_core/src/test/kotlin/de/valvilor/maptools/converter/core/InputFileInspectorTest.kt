/*
 * Tests how input files are recognised: the format follows from the file name alone, with case
 * ignored and multi-part extensions matched whole. Recognition returns null for unknown names and
 * throws on a negative size. Broken elevation files pass name detection, so they have to fail
 * later in ElevationMetadataReader.
 */
package de.valvilor.maptools.converter.core

import de.valvilor.maptools.converter.core.elevation.ElevationMetadataReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class InputFileInspectorTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `every named input format is recognised by its file name`() {
        // The names mix letter case and include multi-part endings such as ".osm.gz" and
        // ".copc.laz", so detection must ignore case and must match the longer ending before the
        // shorter one.
        val expected = mapOf(
            "Berlin.OSM.PBF" to InputFormat.OSM_PBF,
            "europe.map" to InputFormat.MAPSFORGE_MAP,
            "europe.poi" to InputFormat.MAPSFORGE_POI,
            "N50E008.hgt" to InputFormat.ELEVATION_HGT,
            "dem.tiff" to InputFormat.ELEVATION_GEOTIFF,
            "dem.asc" to InputFormat.ELEVATION_ASC,
            "tile.dt2" to InputFormat.ELEVATION_DTED,
            "points.csv" to InputFormat.ELEVATION_XYZ,
            "cloud.las" to InputFormat.ELEVATION_LAS,
            "cloud.copc.laz" to InputFormat.ELEVATION_LAZ,
            "city.osm" to InputFormat.OSM_XML,
            "city.osm.gz" to InputFormat.OSM_XML_GZIP,
            "city.osm.bz2" to InputFormat.OSM_XML_BZIP2,
        )
        // Each name is also the assertion message, so a failure names the file it failed on; size
        // 10 is an arbitrary valid length.
        expected.forEach { (name, format) ->
            assertEquals(format, InputFileInspector.inspect("/data/$name", name, 10L)?.format, name)
        }
    }

    @Test
    fun `unknown names are rejected and unreadable elevation files fail`() {
        assertNull(InputFileInspector.inspect("/data/notes.txt", "notes.txt", 10L))
        assertNull(InputFileInspector.detectFormat("archive.xml"))
        // A known extension is not enough: a negative size must throw IllegalArgumentException
        // instead of returning null.
        assertFailsWith<IllegalArgumentException> { InputFileInspector.inspect("/data/a.pbf", "a.pbf", -1L) }

        // 1000 zero bytes, unlike the 1201 × 1201 two-byte grid that SampleFiles.hgt writes, must
        // make the reader throw.
        val brokenHgt = Files.write(directory.resolve("N50E008.hgt"), ByteArray(1000))
        // assertFailsWith<Exception> accepts any exception type, so the test does not fix which
        // error the readers report.
        assertFailsWith<Exception> { ElevationMetadataReader.read(brokenHgt, InputFormat.ELEVATION_HGT) }
        val brokenTiff = Files.writeString(directory.resolve("dem.tif"), "not a tiff")
        assertFailsWith<Exception> { ElevationMetadataReader.read(brokenTiff, InputFormat.ELEVATION_GEOTIFF) }
    }
}
