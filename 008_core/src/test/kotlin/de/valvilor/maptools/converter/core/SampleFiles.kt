/*
 * Writes the small inputs the core tests read: an OSM XML string, and HGT, ASC, XYZ and LAS
 * elevation files, each built to a known height pattern. It also builds an RGB GeoTIFF with chosen
 * georeferencing and gzip or bzip2 copies of a file. Each helper writes into a directory or path
 * the caller gives and returns the path. The expected values in the tests trace back to these
 * patterns.
 */
package de.valvilor.maptools.converter.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

/** Small input files written by the tests themselves. */
object SampleFiles {
    /**
     * Seven nodes, two ways and one relation: these are the 7, 2 and 1 counts the PBF tests
     * expect. The node extremes give bounds of 8.01° to 8.09° E and 50.01° to 50.09° N.
     */
    val OSM_XML = """
        <?xml version="1.0" encoding="UTF-8"?>
        <osm version="0.6" generator="test">
          <node id="1" lat="50.01" lon="8.01"><tag k="place" v="town"/><tag k="name" v="Alpha"/></node>
          <node id="4" lat="50.02" lon="8.02"><tag k="amenity" v="cafe"/><tag k="name" v="Cafe"/></node>
          <node id="3" lat="50.03" lon="8.03"/>
          <node id="5" lat="50.09" lon="8.09"/>
          <node id="6" lat="50.08" lon="8.08"/>
          <node id="7" lat="50.08" lon="8.09"/>
          <node id="8" lat="50.04" lon="8.04"/>
          <way id="10"><nd ref="3"/><nd ref="8"/><tag k="highway" v="primary"/><tag k="name" v="Hauptstrasse"/></way>
          <way id="11"><nd ref="5"/><nd ref="6"/><nd ref="7"/><nd ref="5"/><tag k="landuse" v="residential"/></way>
          <relation id="20"><member type="way" ref="11" role="outer"/><member type="node" ref="1" role=""/><tag k="type" v="multipolygon"/><tag k="landuse" v="residential"/></relation>
        </osm>
    """.trimIndent()

    /** A 1201 × 1201 SRTM tile N50E008 whose height rises 1 m per row from the north edge. */
    fun hgt(directory: Path): Path = directory.resolve("N50E008.hgt").also { path ->
        val buffer = ByteBuffer.allocate(1201 * 1201 * 2).order(ByteOrder.BIG_ENDIAN)
        // Row 0 is written first and holds 100; row 1200, the last, holds 1300. All 1201 columns
        // of a row share one value, and the file is 2,884,802 bytes.
        for (row in 0 until 1201) for (column in 0 until 1201) buffer.putShort((100 + row).toShort())
        Files.write(path, buffer.array())
    }

    /**
     * 20 × 20 cells of 0.005° from corner (8.0, 50.0) cover 8.0° to 8.1° E and 50.0° to 50.1° N;
     * cell values run from 200 at row 0, column 0 up to 238.
     */
    fun asc(directory: Path): Path = directory.resolve("grid.asc").also { path ->
        val rows = (0 until 20).joinToString("\n") { row -> (0 until 20).joinToString(" ") { column -> "${200 + row + column}" } }
        // The header declares -9999 as NODATA_value, but every cell written holds a height between
        // 200 and 238.
        Files.writeString(
            path,
            "ncols 20\nnrows 20\nxllcorner 8.0\nyllcorner 50.0\ncellsize 0.005\nNODATA_value -9999\n$rows\n",
        )
    }

    /**
     * Longitude steps 0.01° east from 8.0 and latitude 0.01° south from 50.09, so row 0 lies at
     * 50.09° N with 300 m and row 9 at 50.0° N with 309 m.
     */
    fun xyz(directory: Path): Path = directory.resolve("grid.xyz").also { path ->
        val lines = (0 until 10).flatMap { row ->
            (0 until 10).map { column -> "${8.0 + column * 0.01} ${50.09 - row * 0.01} ${300 + row}" }
        }
        // The first line is a header naming the columns; the tests strip it to get a header-less
        // file.
        Files.writeString(path, "x y z\n" + lines.joinToString("\n") + "\n")
    }

    /** A LAS 1.2 point cloud (format 0) of 20 × 20 points in WGS 84 longitude/latitude. */
    fun las(directory: Path): Path = directory.resolve("cloud.las").also { path ->
        val points = (0 until 20).flatMap { row -> (0 until 20).map { column -> Triple(8.0 + column * 0.005, 50.0 + row * 0.005, 400.0 + row) } }
        // The 227-byte header is followed by 20-byte point records, so 400 points make 8227 bytes.
        val header = ByteBuffer.allocate(227 + points.size * 20).order(ByteOrder.LITTLE_ENDIAN)
        header.put("LASF".toByteArray()).putShort(0).putShort(0).put(ByteArray(16)).put(1).put(2)
        header.put("test".padEnd(32, '\u0000').toByteArray()).put("test".padEnd(32, '\u0000').toByteArray())
        // Header size and point-data offset are both 227, so the points follow the header
        // directly, with no variable-length records between.
        header.putShort(1).putShort(2026).putShort(227).putInt(227).putInt(0).put(0).putShort(20)
        header.putInt(points.size).putInt(points.size).putInt(0).putInt(0).putInt(0).putInt(0)
        // The coordinate scales are 1e-7 for x and y and 0.01 for z, with zero offsets; the point
        // loop below divides by the same scales.
        header.putDouble(1e-7).putDouble(1e-7).putDouble(0.01).putDouble(0.0).putDouble(0.0).putDouble(0.0)
        header.putDouble(points.maxOf { it.first }).putDouble(points.minOf { it.first })
        header.putDouble(points.maxOf { it.second }).putDouble(points.minOf { it.second })
        header.putDouble(points.maxOf { it.third }).putDouble(points.minOf { it.third })
        // Stored integers are the scaled coordinates rounded, e.g. x = 8.005 gives 80,050,000,
        // within Int range, and z = 401 gives 40,100.
        points.forEach { (x, y, z) ->
            header.putInt(Math.round(x / 1e-7).toInt()).putInt(Math.round(y / 1e-7).toInt()).putInt(Math.round(z / 0.01).toInt())
            // These 8 bytes fill each record up to 20 after the 12 bytes of x, y and z.
            header.putShort(0).put(0).put(2).put(0).put(0).putShort(0)
        }
        Files.write(path, header.array())
    }

    /**
     * An uncompressed 8-bit RGB GeoTIFF of [width] × [height] pixels; GeoKeys name only [epsg],
     * the upper-left corner is ([west], [north]) and pixels are [pixelSize] units wide.
     */
    fun rgbGeoTiff(
        path: Path,
        epsg: Int = 4326,
        west: Double = 8.0,
        north: Double = 50.1,
        pixelSize: Double = 0.001,
        width: Int = 64,
        height: Int = 64,
    ): Path {
        val geographic = epsg == 4326
        // The last key carries epsg; the geographic flag switches the other key values between the
        // 4326 case and any other code.
        val geoKeys = shortArrayOf(1, 1, 0, 3, 1024, 0, 1, if (geographic) 2 else 1, 1025, 0, 1, 1, if (geographic) 2048 else 3072, 0, 1, epsg.toShort())
        // index / 3 % width is the pixel's column and index % 3 its channel, so column 1 gives 4,
        // 64 and 124; values above 255 wrap in toByte.
        val pixels = ByteArray(width * height * 3) { index -> ((index / 3 % width) * 4 + index % 3 * 60).toByte() }
        val entries = 13
        // With 13 entries the directory takes 2 + 156 + 4 = 162 bytes, so the extra data starts at
        // 170.
        val ifdSize = 2 + entries * 12 + 4
        val extra = 8 + ifdSize
        val bitsOffset = extra
        // Three 8-bit sample sizes plus a 2-byte pad put the scale at 178, the tie point at 202,
        // the keys at 250 and, with 16 keys, the pixels at 282.
        val scaleOffset = bitsOffset + 6 + 2
        val tieOffset = scaleOffset + 24
        val keysOffset = tieOffset + 48
        val pixelOffset = keysOffset + geoKeys.size * 2
        val buffer = ByteBuffer.allocate(pixelOffset + pixels.size).order(ByteOrder.LITTLE_ENDIAN)
        // Little-endian header; the first directory begins at byte 8, right after the 8-byte
        // header.
        buffer.put('I'.code.toByte()).put('I'.code.toByte()).putShort(42).putInt(8).putShort(entries.toShort())
        // A single short is left-aligned in the 4-byte value field and padded with zero; anything
        // else is stored as a 4-byte value or offset.
        fun entry(tag: Int, type: Int, count: Int, value: Int) {
            buffer.putShort(tag.toShort()).putShort(type.toShort()).putInt(count)
            if (type == 3 && count == 1) buffer.putShort(value.toShort()).putShort(0) else buffer.putInt(value)
        }
        entry(256, 3, 1, width)
        entry(257, 3, 1, height)
        entry(258, 3, 3, bitsOffset)
        entry(259, 3, 1, 1)
        entry(262, 3, 1, 2)
        entry(273, 4, 1, pixelOffset)
        entry(277, 3, 1, 3)
        entry(278, 3, 1, height)
        entry(279, 4, 1, pixels.size)
        entry(284, 3, 1, 1)
        entry(33550, 12, 3, scaleOffset)
        entry(33922, 12, 6, tieOffset)
        entry(34735, 3, geoKeys.size, keysOffset)
        // A zero next-directory offset ends the chain after this one directory.
        buffer.putInt(0)
        buffer.putShort(8).putShort(8).putShort(8).putShort(0)
        // The same pixel size is used in both directions, so pixels are square.
        buffer.putDouble(pixelSize).putDouble(pixelSize).putDouble(0.0)
        // Raster point (0, 0, 0) is tied to model point (west, north, 0), the upper-left corner.
        buffer.putDouble(0.0).putDouble(0.0).putDouble(0.0).putDouble(west).putDouble(north).putDouble(0.0)
        geoKeys.forEach { buffer.putShort(it) }
        buffer.put(pixels)
        Files.write(path, buffer.array())
        return path
    }

    fun gzip(source: Path, target: Path): Path = target.also {
        // Closing the stream through use finishes the compressed data before the file is read.
        java.util.zip.GZIPOutputStream(Files.newOutputStream(it)).use { output -> Files.copy(source, output) }
    }

    fun bzip2(source: Path, target: Path): Path = target.also {
        org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream(Files.newOutputStream(it))
            .use { output -> Files.copy(source, output) }
    }
}
