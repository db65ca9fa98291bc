/*
 * Reads DTED elevation posts from a memory-mapped file in which each record stores one longitude
 * column of heights. sample rounds a coordinate to the nearest post and decodes its big-endian
 * sign-magnitude value directly from the buffer.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.math.max
import kotlin.math.roundToInt

internal class DtedElevationSource(
    path: Path,
    override val bounds: GeoBounds,
    private val width: Int,
    private val height: Int,
) : ElevationSource {
    private val channel = FileChannel.open(path, StandardOpenOption.READ)
    private val data: MappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, Files.size(path)).apply {
        order(ByteOrder.BIG_ENDIAN)
    }
    private val longitudeStep = (bounds.east - bounds.west) / (width - 1).toDouble()
    private val latitudeStep = (bounds.north - bounds.south) / (height - 1).toDouble()
    /**
     * Each column record has 8 leading bytes, two bytes per row and 4 trailing bytes. With height
     * 1201 that is 2414 bytes.
     */
    private val recordSize = 8 + height * 2 + 4
    override val cellSizeDegrees: Double = max(longitudeStep, latitudeStep)

    override fun sample(longitude: Double, latitude: Double): Double? {
        val column = ((longitude - bounds.west) / longitudeStep)
            .roundToInt()
            .coerceIn(0, width - 1)
        // Rows count up from the south edge, and coordinates outside the bounds are clamped to the
        // edge post.
        val row = ((latitude - bounds.south) / latitudeStep)
            .roundToInt()
            .coerceIn(0, height - 1)
        val offset = DTED_DATA_OFFSET + column * recordSize + 8 + row * 2
        require(offset + 2 <= data.limit()) { "Die DTED-Datensätze sind unvollständig." }
        val raw = data.getShort(offset).toInt() and 0xFFFF
        // DTED verwendet ein Vorzeichen-Magnituden-Format; -32767 markiert
        // ungültige Rasterwerte.
        val value = if ((raw and 0x8000) != 0) -(raw and 0x7FFF) else raw
        return value.takeIf { it != -32767 }?.toDouble()
    }

    override fun close() = channel.close()

    private companion object {
        const val DTED_DATA_OFFSET = 3_428
    }
}
