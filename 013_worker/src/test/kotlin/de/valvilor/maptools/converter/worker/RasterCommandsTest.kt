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

    private fun elevation(input: Path, output: Path, format: String): WorkerRun {
        val run = runWorker(
            "elevation", "--input", input.toString(), "--output", output.toString(), "--format", format,
            "--areas", area, "--temp-dir", directory.resolve("tmp").toString(),
        )
        assertEquals(0, run.exitCode, "$input -> $format: ${run.stderr}")
        val completed = run.stdout.lines().single { "phase=elevation status=completed" in it }
        assertTrue(Regex("populated=[1-9]").containsMatchIn(completed), completed)
        return run
    }

    @Test
    fun `elevation converts every input format into every output format`() {
        val hgt = directory.resolve("N50E008.hgt")
        Files.write(hgt, ByteBuffer.allocate(1201 * 1201 * 2).apply { while (hasRemaining()) putShort((100 + position() % 300).toShort()) }.array())
        // HGT into each output format; the GeoTIFF, ASCII grid and DTED results are inputs below.
        val outputs = mapOf(
            "GEOTIFF" to directory.resolve("dem.tif"),
            "ESRI_ASCII_GRID" to directory.resolve("dem.asc"),
            "SRTM_HGT" to directory.resolve("dem-hgt"),
            "DTED" to directory.resolve("dem-dted"),
        )
        outputs.forEach { (format, output) -> elevation(hgt, output, format) }
        val dted = Files.walk(outputs.getValue("DTED")).use { files -> files.filter { it.toString().endsWith(".dt1") }.findFirst().get() }

        val xyz = directory.resolve("grid.xyz")
        Files.writeString(
            xyz,
            (0..10).flatMap { row -> (0..10).map { column -> "${8.0 + column * 0.01} ${50.1 - row * 0.01} ${200 + row + column}" } }
                .joinToString("\n"),
        )
        val las = directory.resolve("cloud.las")
        writeLas(las, (0..10).flatMap { row -> (0..10).map { column -> Triple(8.0 + column * 0.01, 50.0 + row * 0.01, 300.0 + row) } })

        listOf(outputs.getValue("GEOTIFF"), outputs.getValue("ESRI_ASCII_GRID"), dted, xyz, las).forEachIndexed { index, input ->
            elevation(input, directory.resolve("from-$index.tif"), "GEOTIFF")
        }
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

    /** A LAS 1.2 file, point format 0, with geographic coordinates (scale 1e-7) classed as ground. */
    private fun writeLas(path: Path, points: List<Triple<Double, Double, Double>>) {
        val scale = 1e-7
        val buffer = ByteBuffer.allocate(227 + points.size * 20).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("LASF".toByteArray()).position(24)
        buffer.put(1).put(2).position(94)
        buffer.putShort(227).putInt(227).putInt(0).put(0).putShort(20).putInt(points.size).position(131)
        listOf(scale, scale, 0.01, 0.0, 0.0, 0.0).forEach(buffer::putDouble)
        listOf(points.maxOf { it.first }, points.minOf { it.first }, points.maxOf { it.second }, points.minOf { it.second },
            points.maxOf { it.third }, points.minOf { it.third }).forEach(buffer::putDouble)
        points.forEach { (x, y, z) ->
            buffer.putInt(Math.round(x / scale).toInt()).putInt(Math.round(y / scale).toInt()).putInt(Math.round(z / 0.01).toInt())
            buffer.putShort(0).put(1).put(2).put(0).put(0).putShort(0)
        }
        Files.write(path, buffer.array())
    }

    /** An uncompressed 8-bit RGB GeoTIFF in WGS 84 (EPSG:4326) with a colour gradient. */
    private fun writeRgbGeoTiff(path: Path, size: Int, west: Double, north: Double, pixel: Double) {
        val entries = 13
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
        listOf(pixel, pixel, 0.0, 0.0, 0.0, 0.0, west, north, 0.0).forEach(buffer::putDouble)
        listOf(1, 1, 0, 3, 1024, 0, 1, 2, 1025, 0, 1, 1, 2048, 0, 1, 4326).forEach { buffer.putShort(it.toShort()) }
        for (row in 0 until size) for (column in 0 until size) {
            buffer.put((row * 4).toByte()).put((column * 4).toByte()).put(128.toByte())
        }
        Files.write(path, buffer.array())
    }
}
