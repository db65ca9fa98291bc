/*
 * Samples a square grid of big-endian signed 16-bit heights, memory-mapped from a file. Rows run
 * south from bounds.north and columns run east from bounds.west. The cell size assumes one degree
 * per side, so a dimension of 3601 gives 1/3600 degree.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds

import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlin.math.roundToInt

private class HgtElevationSource(
    path: Path,
    override val bounds: GeoBounds,
    private val dimension: Int,
) : ElevationSource {
    private val channel: FileChannel = FileChannel.open(path, StandardOpenOption.READ)
    private val data: MappedByteBuffer = channel
        .map(FileChannel.MapMode.READ_ONLY, 0, Files.size(path))
        .apply { order(ByteOrder.BIG_ENDIAN) }
    override val cellSizeDegrees: Double = 1.0 / (dimension - 1)

    override fun sample(longitude: Double, latitude: Double): Double? {
        // Rounds to the nearest cell and clamps, so points outside the bounds read an edge cell
        // instead of returning null.
        val column = ((longitude - bounds.west) / cellSizeDegrees)
            .roundToInt()
            .coerceIn(0, dimension - 1)
        val row = ((bounds.north - latitude) / cellSizeDegrees)
            .roundToInt()
            .coerceIn(0, dimension - 1)
        // Byte offset is twice the cell index: row 1, column 2 at dimension 3601 reads offset
        // 7206.
        val value = data.getShort((row * dimension + column) * Short.SIZE_BYTES).toInt()
        // -32768 marks a void cell in HGT tiles.
        return if (value == -32768) null else value.toDouble()
    }

    override fun close() {
        channel.close()
    }
}
