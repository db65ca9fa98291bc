/*
 * Stream and byte-array helpers: a four-byte big-endian integer read, and lowercase hex rendering.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.InputStream

/**
 * Null only when the stream is already exhausted; bytes 00 00 01 02 yield 258.
 */
internal fun InputStream.readBigEndianIntOrNull(): Int? {
    val first = read()
    if (first < 0) return null
    val rest = readExactly(3)
    return (first shl 24) or
        ((rest[0].toInt() and 0xff) shl 16) or
        ((rest[1].toInt() and 0xff) shl 8) or
        (rest[2].toInt() and 0xff)
}

internal fun ByteArray.toHexString(): String = joinToString(separator = "") { byte ->
    val value = byte.toInt() and 0xff
    value.toString(16).padStart(2, '0')
}
