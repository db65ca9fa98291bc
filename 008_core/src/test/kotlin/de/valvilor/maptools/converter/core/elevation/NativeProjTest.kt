/*
 * Runs PROJ-backed code against the system PROJ library: it resolves an EPSG code to a definition,
 * transforms a UTM point to longitude and latitude, and georeferences a GeoTIFF that names only a
 * UTM EPSG code. Library and data paths are set as system properties once before any test.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.SampleFiles
import de.valvilor.maptools.converter.core.raster.RasterImageMetadataReader
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir

/** Needs Debian's libproj25 and proj-data (installed by .ci/run). */
class NativeProjTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun pointAtSystemProj() {
            // Any architecture other than aarch64 is given the x86_64 library path.
            val multiarch = if (System.getProperty("os.arch") == "aarch64") "aarch64-linux-gnu" else "x86_64-linux-gnu"
            System.setProperty("maptools.proj.library", "/usr/lib/$multiarch/libproj.so.25")
            System.setProperty("maptools.proj.data", "/usr/share/proj")
        }
    }

    @TempDir
    lateinit var directory: Path

    @Test
    fun `PROJ resolves an EPSG code and transforms UTM to WGS 84`() {
        val definition = NativeProj.resolve("EPSG:25832")
        assertTrue("UTM zone 32N" in definition.name && definition.wkt.startsWith("PROJCRS"), definition.toString())
        // Easting 500,000 lies on the central meridian of UTM zone 32, 9° E; CRS84 puts longitude
        // in x.
        val point = NativeProj.transform("EPSG:25832", "OGC:CRS84").transform(500_000.0, 5_540_000.0)
        assertEquals(9.0, point.x, 1e-6)
        // The northing is only near 50° N, so latitude gets a 0.05° tolerance while longitude is
        // held to 1e-6.
        assertEquals(50.0, point.y, 0.05)
    }

    @Test
    fun `a UTM GeoTIFF naming only its EPSG code gets geographic bounds`() {
        // 64 pixels of 10 m make a 640 m square whose upper-left corner is the point transformed
        // in the test above.
        val image = SampleFiles.rgbGeoTiff(directory.resolve("utm.tif"), epsg = 25832, west = 500_000.0, north = 5_540_000.0, pixelSize = 10.0)
        val bounds = RasterImageMetadataReader.read(image).bounds
        // The western edge lies on the central meridian, so longitude 9.0 is expected up to 1e-3.
        assertEquals(9.0, bounds.west, 1e-3)
        assertEquals(50.0, bounds.north, 0.05)
    }
}
