package de.zalrarix.mpmappane.maps.internal.sqlite

/**
 * Random-access byte source for the read-only SQLite decoder.
 */
internal interface RandomAccessSource {
    val size: Long

    /** Reads exactly [byteCount] bytes starting at [offset] into [dst]. */
    fun readFully(offset: Long, dst: ByteArray, dstOffset: Int, byteCount: Int)

    fun close()
}
