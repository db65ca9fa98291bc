/*
 * Answers positioned reads from an in-memory byte array by copying the requested range; close has
 * nothing to release.
 */
package de.zalrarix.mpmappane.maps.internal.sqlite

/**
 * A [RandomAccessSource] over an in-memory byte array.
 */
internal class ByteArrayRandomAccessSource(
    private val bytes: ByteArray,
) : RandomAccessSource {
    override val size: Long = bytes.size.toLong()

    override fun readFully(offset: Long, dst: ByteArray, dstOffset: Int, byteCount: Int) {
        // The Long comparison rejects any range past the array before the Int conversions below,
        // e.g. offset 10 with byteCount 5 on 12 bytes fails.
        check(offset >= 0 && byteCount >= 0 && offset + byteCount <= bytes.size) {
            "Read out of bounds: offset=$offset byteCount=$byteCount size=${bytes.size}"
        }
        bytes.copyInto(
            destination = dst,
            destinationOffset = dstOffset,
            startIndex = offset.toInt(),
            endIndex = offset.toInt() + byteCount,
        )
    }

    override fun close() = Unit
}
