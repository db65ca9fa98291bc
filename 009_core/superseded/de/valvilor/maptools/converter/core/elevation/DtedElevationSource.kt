/*
 * Samples elevations from a memory-mapped file that stores one record per column after a
 * fixed-size header; the bounds and dimensions are supplied by the caller. Each column record
 * holds an 8-byte prefix, two bytes per row and a 4-byte tail.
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

private class DtedElevationSource(
    path: Path,
    override val bounds: GeoBounds,
    private val width: Int,
    private val height: Int,
) : ElevationSource {
    private val channel = FileChannel.open(path, StandardOpenOption.READ)
    private val data: MappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, Files.size(path)).apply {
        order(ByteOrder.BIG_ENDIAN)
    }
    /**
     * The steps divide by width-1 and height-1 because the first and last samples lie on the edges
     * of the bounds.
     */
    private val longitudeStep = (bounds.east - bounds.west) / (width - 1)
    private val latitudeStep = (bounds.north - bounds.south) / (height - 1)
    private val recordSize = 8 + height * 2 + 4

    override val cellSizeDegrees = maxOf(longitudeStep, latitudeStep)

    override fun sample(longitude: Double, latitude: Double): Double? {
        // Coordinates round to the nearest sample and are clamped into the grid, and rows count
        // upward from the south.
        val column = ((longitude - bounds.west) / longitudeStep)
            .roundToInt()
            .coerceIn(0, width - 1)
        val row = ((latitude - bounds.south) / latitudeStep)
            .roundToInt()
            .coerceIn(0, height - 1)
        val offset = DTED_DATA_OFFSET + column * recordSize + 8 + row * 2
        // Rejects files that are shorter than the computed layout.
        if (offset + 2 > data.limit()) {
            throw IllegalArgumentException("Die DTED-Datensätze sind unvollständig.")
        }
        // Heights are stored in sign-magnitude form; -32767 marks missing data.
        val raw = data.getShort(offset).toInt() and 0xFFFF
        // For example, raw 0x8005 becomes -5, while 0x0005 stays 5.
        val signed = if ((raw and 0x8000) != 0) -(raw and 0x7FFF) else raw
        return signed.takeIf { it != -32767 }?.toDouble()
    }

    override fun close() = channel.close()

    private companion object {
        const val DTED_DATA_OFFSET = 3428
    }
}
