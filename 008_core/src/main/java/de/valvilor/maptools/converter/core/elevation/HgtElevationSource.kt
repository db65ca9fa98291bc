/*
 * Reads elevations from an HGT tile by memory-mapping the whole file read-only and returning the
 * nearest grid sample. The channel stays open for the object's lifetime, and close() releases it.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.math.roundToInt

internal class HgtElevationSource(
    path: Path,
    override val bounds: GeoBounds,
    private val dimension: Int,
) : ElevationSource {
    private val channel = FileChannel.open(path, StandardOpenOption.READ)
    private val data = channel.map(FileChannel.MapMode.READ_ONLY, 0, Files.size(path)).apply {
        order(ByteOrder.BIG_ENDIAN)
    }
    /**
     * The dimension samples span dimension-1 intervals, so 3601 samples give 1/3600 degree per
     * cell.
     */
    override val cellSizeDegrees: Double = 1.0 / (dimension - 1)

    override fun sample(longitude: Double, latitude: Double): Double? {
        // Rounds to the nearest sample, then clamps, so points outside the bounds return an edge
        // value instead of failing.
        val column = ((longitude - bounds.west) / cellSizeDegrees).roundToInt().coerceIn(0, dimension - 1)
        val row = ((bounds.north - latitude) / cellSizeDegrees).roundToInt().coerceIn(0, dimension - 1)
        // Rows run north to south at two bytes per sample, so row 1, column 2 of a 3601 grid is
        // read at byte offset 7206.
        val value = data.getShort((row * dimension + column) * 2).toInt()
        // -32768 marks a void cell in HGT tiles
        return value.takeIf { it != -32768 }?.toDouble()
    }

    override fun close() = channel.close()
}
