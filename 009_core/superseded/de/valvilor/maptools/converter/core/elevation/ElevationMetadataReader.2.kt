/*
 * Parses just enough of a classic TIFF file to find the ASCII value of tag 42113 in the first
 * image file directory and turn it into a Double. The header's byte order drives the two private
 * readers below, which build unsigned integers byte by byte. A malformed header, a missing tag,
 * unparseable text or any exception such as reading past the end yields null through runCatching.
 */
package de.valvilor.maptools.converter.core.elevation

import java.io.RandomAccessFile
import java.nio.file.Path
import java.util.Locale

fun readGeoTiffGdalNoData(source: Path): Double? = runCatching {
    RandomAccessFile(source.toFile(), "r").use { file ->
        val littleEndian = when (String(ByteArray(2).also(file::readFully), Charsets.US_ASCII)) {
            "II" -> true
            "MM" -> false
            else -> return@use null
        }
        // After the two byte-order bytes, the next unsigned short must be 42, otherwise the file
        // is rejected.
        if (file.readUnsignedShort(littleEndian) != 42) return@use null
        val firstIfd = file.readUnsignedInt(littleEndian)
        // The directory cannot start inside the 8-byte header or at or beyond the end of the file.
        if (firstIfd !in 8L..<file.length()) return@use null
        file.seek(firstIfd)
        val entryCount = file.readUnsignedShort(littleEndian)
        if (entryCount !in 1..4096) return@use null
        // Each entry is 12 bytes (tag, type, count, value field), and the four reads below consume
        // exactly that, so the pointer reaches the next entry without a seek.
        repeat(entryCount) {
            val tag = file.readUnsignedShort(littleEndian)
            val type = file.readUnsignedShort(littleEndian)
            val count = file.readUnsignedInt(littleEndian)
            val valueFieldOffset = file.filePointer
            val inlineOrOffset = file.readUnsignedInt(littleEndian)
            if (tag == 42113 && type == 2 && count in 1..64) {
                val savedOffset = file.filePointer
                // TIFF keeps values of up to 4 bytes inside the value field itself, so a count of
                // 3 is read from the field, while a count of 10 follows the offset it holds.
                file.seek(
                    if (count <= 4) {
                        valueFieldOffset
                    } else {
                        inlineOrOffset
                    },
                )
                val value =
                    ByteArray(count.toInt())
                        .also(file::readFully)
                        .toString(Charsets.US_ASCII)
                        .trim('\u0000', ' ')
                        .lowercase(Locale.ROOT)
                file.seek(savedOffset)
                // Case was already folded, so "NaN" and "-Inf" match here, while text such as
                // "-9999" becomes -9999.0.
                return@use when (value) {
                    "nan", "+nan", "-nan" -> Double.NaN
                    "inf", "+inf", "infinity", "+infinity" -> Double.POSITIVE_INFINITY
                    "-inf", "-infinity" -> Double.NEGATIVE_INFINITY
                    else -> value.toDoubleOrNull()
                }
            }
        }
        null
    }
}.getOrNull()

/**
 * Bytes 2A 00 give 42 in little-endian order but 10752 in big-endian order.
 */
private fun RandomAccessFile.readUnsignedShort(littleEndian: Boolean): Int =
    readUnsignedByte().let { first ->
        val second = readUnsignedByte()
        if (littleEndian) {
            first or (second shl 8)
        } else {
            (first shl 8) or second
        }
    }

/**
 * A Long result keeps a field such as FF FF FF FF positive at 4294967295 instead of wrapping
 * negative.
 */
private fun RandomAccessFile.readUnsignedInt(littleEndian: Boolean): Long =
    LongArray(4) { readUnsignedByte().toLong() }.let { bytes ->
        if (littleEndian) {
            bytes[0] or (bytes[1] shl 8) or (bytes[2] shl 16) or (bytes[3] shl 24)
        } else {
            (bytes[0] shl 24) or (bytes[1] shl 16) or (bytes[2] shl 8) or bytes[3]
        }
    }
