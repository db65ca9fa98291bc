/*
 * Turns a point cloud file into a temporary float grid and answers WGS84 elevation queries from
 * that grid. The constructor creates a temporary file, sizes it and maps it in segments, fills
 * every cell with NaN, and then writes the highest point into each cell; the NaN fill has to run
 * first because rasterizing compares new points against it. `sample` converts longitude and
 * latitude into the source CRS and reads the nearest filled cell. `get` and `put` turn a cell
 * index into a segment and an offset. `close` flushes the mapped segments, closes the channel and
 * deletes the file.
 */
package de.valvilor.maptools.converter.core.elevation

import com.github.mreutegg.laszip4j.LASReader

import de.valvilor.maptools.converter.core.GeoBounds

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlin.math.floor
import kotlin.math.roundToInt

import org.apache.sis.geometry.DirectPosition2D
import org.apache.sis.referencing.CRS
import org.apache.sis.referencing.CommonCRS
import org.opengis.referencing.operation.MathTransform

internal class PointCloudElevationSource(
    private val layout: PointCloudLayout,
    workingDirectory: Path,
) : ElevationSource {
    override val bounds: GeoBounds = layout.geographicBounds
    /**
     * Takes the coarser axis spacing; e.g. 1° across 1000 columns and 0.5° across 250 rows gives
     * max(0.001, 0.002) = 0.002.
     */
    override val cellSizeDegrees: Double = maxOf(
        (bounds.east - bounds.west) / layout.width,
        (bounds.north - bounds.south) / layout.height,
    )

    private val rasterPath: Path
    private val channel: FileChannel
    private val segments: List<MappedByteBuffer>
    /**
     * The normalized WGS84 CRS puts longitude first, matching the DirectPosition2D(longitude,
     * latitude) built in sample.
     */
    private val wgs84ToSource: MathTransform = CRS.findOperation(CommonCRS.WGS84.normalizedGeographic(), layout.sourceCrs, null).mathTransform

    init {
        val root = workingDirectory.toAbsolutePath().normalize()
        Files.createDirectories(root)
        rasterPath = Files.createTempFile(root, "pointcloud-", ".f32")
        channel = FileChannel.open(
            rasterPath,
            StandardOpenOption.READ,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.DELETE_ON_CLOSE,
        )
        // Converting to Long first avoids Int overflow; 40000 × 40000 cells × 4 bytes is 6.4e9
        // bytes.
        val requestedBytes = layout.width.toLong() * layout.height * Float.SIZE_BYTES.toLong()
        // Extending the file to its full size before mapping it. Width and height must both be
        // positive, because zero gives position -1, which FileChannel rejects.
        // A single mapping is limited to Int range, so the raster is mapped in fixed-size segments.
        val mappedSegments = mutableListOf<MappedByteBuffer>()
        var offset = 0L
        try {
            channel.position(requestedBytes - 1L)
            channel.write(ByteBuffer.wrap(byteArrayOf(0)))
            while (offset < requestedBytes) {
                // The last segment may be shorter; a 600 MiB raster maps as 256, 256 and 88 MiB,
                // each a multiple of 4, so no float straddles two segments.
                val segmentSize = minOf(MAP_SEGMENT_BYTES, requestedBytes - offset)
                val segment = channel.map(FileChannel.MapMode.READ_WRITE, offset, segmentSize)
                segment.order(ByteOrder.LITTLE_ENDIAN)
                mappedSegments += segment
                offset += segmentSize
            }
        } catch (exception: Throwable) {
            channel.close()
            Files.deleteIfExists(rasterPath)
            throw exception
        }
        segments = mappedSegments
        // This second guard covers failures after mapping, including an unreadable point cloud or
        // the require in rasterize.
        try {
            initializeNoData()
            rasterize()
        } catch (exception: Throwable) {
            channel.close()
            Files.deleteIfExists(rasterPath)
            throw exception
        }
    }

    // NaN marks cells that received no point.
    private fun initializeNoData() {
        segments.forEach { segment ->
            segment.position(0)
            while (segment.remaining() >= Float.SIZE_BYTES) {
                segment.putFloat(Float.NaN)
            }
            segment.position(0)
        }
    }

    // Keeps the highest elevation per cell.
    private fun rasterize() {
        var accepted = 0L
        val reader = LASReader(layout.path.toFile())
        reader.closeablePoints.use { points ->
            points.forEach { point ->
                if (point.isWithheld) return@forEach
                // Applies the layout's scale and offset to the point's stored coordinates.
                val x = point.x * layout.xScale + layout.xOffset
                val y = point.y * layout.yScale + layout.yOffset
                val z = point.z * layout.zScale + layout.zOffset
                if (!x.isFinite() || !y.isFinite() || !z.isFinite()) return@forEach
                // Rounding puts cell centres at minimumX + column × cellSize, so x = minimumX +
                // 2.6 × cellSize lands in column 3; points outside the extent are clamped onto
                // edge cells, not dropped.
                val column = ((x - layout.minimumX) / layout.cellSize).roundToInt().coerceIn(0, layout.width - 1)
                val row = ((layout.maximumY - y) / layout.cellSize).roundToInt().coerceIn(0, layout.height - 1)
                val index = row.toLong() * layout.width + column
                val previous = get(index)
                // A NaN cell always takes the first point that reaches it.
                if (!previous.isFinite() || z > previous) put(index, z.toFloat())
                // This counts every point that passed the filters, even one that did not raise its
                // cell.
                accepted++
            }
        }
        require(accepted > 0L) { "Die Punktwolke enthält keine verwendbaren Punkte." }
    }

    override fun sample(longitude: Double, latitude: Double): Double? {
        val source = wgs84ToSource.transform(DirectPosition2D(longitude, latitude), null)
        // Unlike rasterize, this does not clamp, so a position outside the grid returns null.
        val centerColumn = ((source.getOrdinate(0) - layout.minimumX) / layout.cellSize).roundToInt()
        val centerRow = ((layout.maximumY - source.getOrdinate(1)) / layout.cellSize).roundToInt()
        if (centerColumn !in 0 until layout.width || centerRow !in 0 until layout.height) return null

        // Searches growing square rings for the nearest filled cell.
        var nearest: Float? = null
        var nearestDistance = Int.MAX_VALUE
        // The search checks at most a 5×5 window and stops at the first radius that finds a value.
        // Within that radius it keeps the smallest squared distance, and ties keep the first cell
        // scanned. For example, with an empty centre, a value at distance 1 beats one at distance
        // 2.
        for (radius in 0..2) {
            for (row in maxOf(0, centerRow - radius)..minOf(layout.height - 1, centerRow + radius)) {
                for (column in maxOf(0, centerColumn - radius)..minOf(layout.width - 1, centerColumn + radius)) {
                    val value = get(row.toLong() * layout.width + column)
                    if (!value.isFinite()) continue
                    val distance = (row - centerRow) * (row - centerRow) + (column - centerColumn) * (column - centerColumn)
                    if (distance < nearestDistance) {
                        nearest = value
                        nearestDistance = distance
                    }
                }
            }
            if (nearest != null) return nearest.toDouble()
        }
        return null
    }

    private fun get(cellIndex: Long): Float {
        val byteOffset = cellIndex * Float.SIZE_BYTES
        // A 256 MiB segment holds 67,108,864 floats; cell 70,000,000 is byte 280,000,000, which is
        // segment 1 at offset 11,564,544.
        return segments[(byteOffset / MAP_SEGMENT_BYTES).toInt()].getFloat((byteOffset % MAP_SEGMENT_BYTES).toInt())
    }

    private fun put(cellIndex: Long, value: Float) {
        val byteOffset = cellIndex * Float.SIZE_BYTES
        segments[(byteOffset / MAP_SEGMENT_BYTES).toInt()].putFloat((byteOffset % MAP_SEGMENT_BYTES).toInt(), value)
    }

    override fun close() {
        // Forcing the segments writes mapped pages out before the channel closes; DELETE_ON_CLOSE
        // and deleteIfExists then remove the file.
        segments.forEach(MappedByteBuffer::force)
        channel.close()
        Files.deleteIfExists(rasterPath)
    }

    private companion object {
        /**
         * The size stays within the Int limit of a single mapping and is divisible by
         * Float.SIZE_BYTES.
         */
        const val MAP_SEGMENT_BYTES = 256L * 1024L * 1024L
    }
}
