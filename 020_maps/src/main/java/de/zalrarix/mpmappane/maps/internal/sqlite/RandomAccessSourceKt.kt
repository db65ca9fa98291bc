@file:JvmName("RandomAccessSourceKt")

package de.zalrarix.mpmappane.maps.internal.sqlite

/** Convenience over [RandomAccessSource.readFully] that allocates the result. */
internal fun RandomAccessSource.readFully(offset: Long, byteCount: Int): ByteArray {
    val out = ByteArray(byteCount)
    readFully(offset, out, 0, byteCount)
    return out
}
