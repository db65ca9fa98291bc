/*
 * Runs an RGB orthophoto GeoTIFF from SampleFiles through metadata reading, preview building and
 * conversion to a cropped GeoTIFF. The crop's sampled pixel count and its georeferenced corner are
 * checked against the requested area. The same image is also checked for the name detection shared
 * with elevation GeoTIFFs.
 */
package de.valvilor.maptools.converter.core.raster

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

class RasterImageTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `orthophoto GeoTIFF gives metadata, preview and a cropped conversion`() {
        val image = SampleFiles.rgbGeoTiff(directory.resolve("ortho.tif"))
        // A .tif is detected as ELEVATION_GEOTIFF by name alone, even when it holds RGB imagery.
        assertEquals(InputFormat.ELEVATION_GEOTIFF, InputFileInspector.detectFormat("ortho.tif"))

        val metadata = RasterImageMetadataReader.read(image)
        assertEquals(64, metadata.width)
        assertEquals(3, metadata.bandCount)
        assertEquals(8.0, metadata.bounds.west, 1e-6)
        // 64 pixels of 0.001° south of the default north edge at 50.1° put the south edge at
        // 50.036°.
        assertEquals(50.036, metadata.bounds.south, 1e-6)

        // The area lies inside the image's 8.0° to 8.064° E and 50.036° to 50.1° N.
        val area = GeoBounds(8.01, 50.05, 8.03, 50.07)
        val preview = RasterImagePreviewBuilder.build(listOf(image), area)
        // A preview of only zero bytes would mean nothing was drawn, so any non-zero byte passes.
        assertTrue(preview.rgbaPixels.any { it != 0.toByte() })

        val output = directory.resolve("crop.tif")
        val report = RasterImageConverter.convert(
            RasterImageConversionRequest(listOf(image), output, listOf(GeoRectangleRegion(area))),
        )
        assertTrue(Files.size(output) > 0 && report.populatedPixels > 0)
        // The crop keeps the source pixel size, so 0.02° × 0.02° become 20 × 20 pixels.
        assertEquals(400L, report.sampledPixels)
        val cropped = RasterImageMetadataReader.read(output)
        // The output's west and north edges must equal the requested area, so the crop does not
        // move to the source pixel grid.
        assertEquals(area.west, cropped.bounds.west, 1e-6)
        assertEquals(area.north, cropped.bounds.north, 1e-6)
    }
}
