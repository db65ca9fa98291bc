/*
 * Runs the worker's elevation and raster-image commands on inputs the test writes itself. Each run
 * must report a completed phase with a non-zero populated count and must write a non-empty file.
 * Both runs use the same area, which lies inside the HGT tile and inside the GeoTIFF's extent.
 * writeRgbGeoTiff builds a minimal little-endian TIFF by hand: the header, one directory of 13
 * entries, the out-of-line values, then the pixels.
 */
package de.valvilor.maptools.converter.worker

import org.junit.jupiter.api.io.TempDir
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RasterCommandsTest {
    @TempDir
    lateinit var directory: Path

    private val area = "r,8.02,50.02,8.08,50.08"

    @Test
    fun `elevation converts an HGT tile for an area`() {
        val hgt = directory.resolve("N50E008.hgt")
        // The tile holds 1201 x 1201 16-bit samples in ByteBuffer's default big-endian order. Each
        // sample is 100 plus its byte position modulo 300, so the heights cycle through 100..399.
        Files.write(hgt, ByteBuffer.allocate(1201 * 1201 * 2).apply { while (hasRemaining()) putShort((100 + position() % 300).toShort()) }.array())
        val output = directory.resolve("dem.tif")
        val run = runWorker(
            "elevation", "--input", hgt.toString(), "--output", output.toString(), "--format", "GEOTIFF",
            "--areas", area, "--temp-dir", directory.resolve("tmp").toString(),
        )
        assertEquals(0, run.exitCode, run.stderr)
        val completed = run.stdout.lines().single { "phase=elevation status=completed" in it }
        // The pattern [1-9] rejects populated=0, so at least one cell must have been filled.
        assertTrue(Regex("populated=[1-9]").containsMatchIn(completed), completed)
        assertTrue(Files.size(output) > 0)
    }

    @Test
    fun `raster-image cuts an RGB GeoTIFF to an area`() {
        val input = directory.resolve("ortho.tif")
        writeRgbGeoTiff(input, size = 64, west = 8.0, north = 50.1, pixel = 0.1 / 64)
        val output = directory.resolve("cut.tif")
        // The desktop hands the areas over in a file, which the worker consumes.
        val areasFile = Files.writeString(directory.resolve("areas.txt"), area)
        val run = runWorker(
            "raster-image", "--input", input.toString(), "--output", output.toString(), "--areas-file", areasFile.toString(),
            "--temp-dir", directory.resolve("tmp").toString(),
        )
        assertEquals(0, run.exitCode, run.stderr)
        assertFalse(Files.exists(areasFile))
        val completed = run.stdout.lines().single { "phase=raster-image status=completed" in it }
        assertTrue(Regex("populated=[1-9]").containsMatchIn(completed), completed)
        assertTrue(Files.size(output) > 0)
    }

    /** An uncompressed 8-bit RGB GeoTIFF in WGS 84 (EPSG:4326) with a colour gradient. */
    private fun writeRgbGeoTiff(path: Path, size: Int, west: Double, north: Double, pixel: Double) {
        val entries = 13
        // The offsets follow the header (8), entry count (2), 13 entries of 12 bytes and the
        // next-directory offset (4). That gives 170 for the bits triple, 178 for the scale (6
        // bytes plus 2 padding), 202 for the tie point, 250 for the keys and 282 for the pixels.
        val extra = 8 + 2 + entries * 12 + 4
        val bitsOffset = extra
        val scaleOffset = bitsOffset + 6 + 2
        val tiepointOffset = scaleOffset + 24
        val keysOffset = tiepointOffset + 48
        val dataOffset = keysOffset + 32
        val buffer = ByteBuffer.allocate(dataOffset + size * size * 3).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put('I'.code.toByte()).put('I'.code.toByte()).putShort(42).putInt(8).putShort(entries.toShort())
        fun entry(tag: Int, type: Int, count: Int, value: Int) {
            buffer.putShort(tag.toShort()).putShort(type.toShort()).putInt(count)
            // A single SHORT fills the first half of the 4-byte value field, followed by zero
            // padding. Every other entry stores a 4-byte value or an offset.
            if (type == 3 && count == 1) buffer.putShort(value.toShort()).putShort(0) else buffer.putInt(value)
        }
        entry(256, 3, 1, size)
        entry(257, 3, 1, size)
        entry(258, 3, 3, bitsOffset)
        entry(259, 3, 1, 1)
        entry(262, 3, 1, 2)
        entry(273, 4, 1, dataOffset)
        entry(277, 3, 1, 3)
        entry(278, 3, 1, size)
        entry(279, 4, 1, size * size * 3)
        entry(284, 3, 1, 1)
        entry(33550, 12, 3, scaleOffset)
        entry(33922, 12, 6, tiepointOffset)
        entry(34735, 3, 16, keysOffset)
        buffer.putInt(0)
        repeat(3) { buffer.putShort(8) }
        buffer.putShort(0)
        // Three scale doubles come first, then six tie-point doubles that tie raster point 0,0 to
        // west/north. The image therefore spans pixel*size = 0.1 degrees: 8.0..8.1 and 50.1 down
        // to 50.0.
        listOf(pixel, pixel, 0.0, 0.0, 0.0, 0.0, west, north, 0.0).forEach(buffer::putDouble)
        // These are 16 shorts, or 32 bytes, which matches the entry's count of 16 and the gap
        // before dataOffset.
        listOf(1, 1, 0, 3, 1024, 0, 1, 2, 1025, 0, 1, 1, 2048, 0, 1, 4326).forEach { buffer.putShort(it.toShort()) }
        for (row in 0 until size) for (column in 0 until size) {
            // Red follows the row and green the column in steps of 4, so with size 64 both stay
            // within 0..252.
            buffer.put((row * 4).toByte()).put((column * 4).toByte()).put(128.toByte())
        }
        Files.write(path, buffer.array())
    }
}
