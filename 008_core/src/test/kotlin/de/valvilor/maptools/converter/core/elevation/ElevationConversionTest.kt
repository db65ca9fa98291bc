/*
 * Converts every elevation input the core reads into every ElevationOutputFormat, clipped to one
 * small area, and checks metadata, previews and populated cells for each pair. The GeoTIFF and
 * DTED inputs are themselves produced from the sample HGT tile by the same convert helper. Single
 * tests pin exact heights from the sample patterns: HGT rows through GeoTIFF, the LAS point grid
 * and XYZ files with a byte order mark.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.InputFileInspector
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.SampleFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ElevationConversionTest {
    @TempDir
    lateinit var directory: Path

    /**
     * 8.01° to 8.03° E and 50.01° to 50.03° N lies inside every sample extent, the smallest being
     * the XYZ grid up to 8.09° E and 50.09° N.
     */
    private val area = GeoRectangleRegion(GeoBounds(8.01, 50.01, 8.03, 50.03))

    /**
     * Each call converts one input for the one area into a file or directory named after name
     * under the temporary directory.
     */
    private fun convert(input: Path, format: ElevationOutputFormat, name: String): ElevationConversionReport =
        ElevationConverter.convert(
            ElevationConversionRequest(listOf(input), directory.resolve(name), format, listOf(area)),
        )

    /** Every elevation input format the core reads, HGT-derived GeoTIFF and DTED included. */
    private fun inputs(): List<Path> {
        val hgt = SampleFiles.hgt(directory)
        // Derived from the HGT tile clipped to the area, so this input covers only the area
        // itself.
        val geoTiff = convert(hgt, ElevationOutputFormat.GEOTIFF, "derived.tif").outputs.single()
        val dted = convert(hgt, ElevationOutputFormat.DTED, "derived-dted").outputs.single()
        return listOf(hgt, geoTiff, dted, SampleFiles.asc(directory), SampleFiles.xyz(directory), SampleFiles.las(directory))
    }

    @Test
    fun `each input format converts to each output format with metadata and preview`() {
        inputs().forEach { input ->
            val format = requireNotNull(InputFileInspector.detectFormat(input.fileName.toString()))
            val metadata = ElevationMetadataReader.read(input, format)
            // The message names the file and its bounds, so a failing input can be seen directly.
            assertTrue(metadata.bounds.intersects(area.bounds), "$input: ${metadata.bounds}")

            val preview = ElevationPreviewBuilder.build(listOf(input), area.bounds, maxWidth = 32, maxHeight = 32)
            assertTrue(preview.populatedCells > 0, "$input preview")

            // The output name joins the input file name, the format name and its extension, so no
            // pair overwrites another.
            ElevationOutputFormat.entries.forEach { output ->
                val report = convert(input, output, "${input.fileName}-${output.name}${output.extension}")
                assertTrue(report.populatedCells > 0 && report.outputs.all(Files::exists), "$input → $output: $report")
            }
        }
    }

    @Test
    fun `HGT heights survive a GeoTIFF round trip on the same grid`() {
        val hgt = SampleFiles.hgt(directory)
        val geoTiff = convert(hgt, ElevationOutputFormat.GEOTIFF, "derived.tif").outputs.single()
        // Row r from the north edge holds 100 + r, so 50.03° to 50.01° N span rows 1164 to 1188.
        val preview = ElevationPreviewBuilder.build(listOf(geoTiff), area.bounds, maxWidth = 24, maxHeight = 24)
        // Rows 1164 and 1188 hold 1264 and 1288; the 2 m tolerance allows a neighbouring row to be
        // sampled at the edge.
        assertEquals(1264f, preview.minimumElevationMeters, 2f)
        assertEquals(1288f, preview.maximumElevationMeters, 2f)
        // A GeoTIFF input is written on its own pixel grid: 0.02° at 1/1200° stay 24 × 24 cells.
        val again = convert(geoTiff, ElevationOutputFormat.GEOTIFF, "again.tif")
        val metadata = ElevationMetadataReader.read(again.outputs.single(), InputFormat.ELEVATION_GEOTIFF)
        // 0.02° at 1200 cells per degree gives 24, so 24 × 24 cells are expected.
        assertEquals(24 to 24, metadata.width to metadata.height)
        assertEquals(24L * 24L, again.populatedCells)
    }

    @Test
    fun `point cloud cells are centred on their points`() {
        // use closes the source after sampling; it gets the temporary directory to work in.
        PointCloudElevationSource(PointCloudInspector.inspect(SampleFiles.las(directory)), directory).use { source ->
            // The point row at 50.025° N holds 405 m.
            assertEquals(405.0, requireNotNull(source.sample(8.025, 50.025)), 0.01)
        }
    }

    @Test
    fun `UTF-8 XYZ grids with a byte order mark are read with and without header`() {
        // EF BB BF is the UTF-8 byte order mark, placed before the text so the reader has to skip
        // it.
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        // Drops the "x y z" line to get the data rows only.
        val rows = Files.readString(SampleFiles.xyz(directory)).substringAfter('\n')
        // The header version uses a non-ASCII column name, so the file also has to be decoded as
        // UTF-8, not only stripped of the mark.
        listOf("header.xyz" to "x y höhe\n$rows", "plain.xyz" to rows).forEach { (name, text) ->
            val path = Files.write(directory.resolve(name), bom + text.toByteArray())
            // The bounds reach past the grid on all sides, so every point, including the 300 m row
            // at 50.09° N, falls inside.
            val preview = ElevationPreviewBuilder.build(listOf(path), GeoBounds(7.99, 49.99, 8.1, 50.1), maxWidth = 16, maxHeight = 16)
            // The first row, at 50.09° N, holds 300 m.
            assertEquals(300f, preview.minimumElevationMeters, name)
        }
    }
}
