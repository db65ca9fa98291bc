/*
 * Decodes protobuf wire format from an in-memory byte array using one cursor that every read
 * advances. Callers loop while hasRemaining, call readTag, then pass the tag to the matching typed
 * read or to skip. Each typed read checks the wire type first and throws IOException on a
 * mismatch. Packed fields are decoded by a nested reader over a copy of their bytes.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.EOFException
import java.io.IOException

internal class ProtoReader(
    private val bytes: ByteArray,
) {
    private var position = 0

    fun hasRemaining(): Boolean = position < bytes.size

    fun readTag(): ProtoTag {
        val key = readVarint()
        // Key 18 splits into field 2 (18 ushr 3) and wire type 2 (18 and 7).
        val fieldNumber = (key ushr 3).toInt()
        val wireType = (key and 0x07L).toInt()
        if (fieldNumber == 0) {
            throw IOException("Ungültiges Protobuf-Feld 0.")
        }
        return ProtoTag(fieldNumber = fieldNumber, wireType = wireType)
    }

    fun readString(tag: ProtoTag): String =
        readBytes(tag).toString(Charsets.UTF_8)

    fun readBytes(tag: ProtoTag): ByteArray {
        requireWireType(tag, expected = 2)

        val length = readVarint()
        // A length with the top bit set is a negative Long and is rejected here along with lengths
        // beyond Int; the last test keeps the copy inside the array.
        if (length > Int.MAX_VALUE || length < 0 || length > bytes.size - position) {
            throw IOException("Ungültige Länge in den PBF-Metadaten.")
        }

        val startIndex = position
        val endIndex = startIndex + length.toInt()
        return bytes.copyOfRange(startIndex, endIndex).also {
            position = endIndex
        }
    }

    fun readInt32(tag: ProtoTag): Int {
        requireWireType(tag, 0)
        val value = readVarint()
        // Only values above Int.MAX_VALUE throw; a sign-extended negative varint is a negative
        // Long and survives toInt unchanged.
        if (value > Int.MAX_VALUE.toLong()) {
            throw IOException("Ganzzahl in den PBF-Metadaten ist zu groß.")
        }
        return value.toInt()
    }

    /**
     * Returns the payload length skipped, not counting the length prefix.
     */
    fun skipLengthDelimited(tag: ProtoTag): Int {
        requireWireType(tag, expected = 2)
        val length = readVarint()
        if (length > Int.MAX_VALUE.toLong()) {
            throw IOException("Protobuf-Feld ist zu groß.")
        }
        skipBytes(length.toInt())
        return length.toInt()
    }

    fun readSInt64(tag: ProtoTag): Long {
        requireWireType(tag, 0)
        // ZigZag example: encoded 3 gives 1 xor -1 = -2, and encoded 4 gives 2.
        val encoded = readVarint()
        // ZigZag decoding
        return (encoded ushr 1) xor -(encoded and 1L)
    }

    fun readInt64(tag: ProtoTag): Long {
        requireWireType(tag, 0)
        return readVarint()
    }

    fun readPackedUInt32(tag: ProtoTag): IntArray =
        readPacked(tag) { reader ->
            val value = reader.readVarintValue()
            if (value > Int.MAX_VALUE.toLong()) {
                throw IOException("StringTable-Index ist zu groß.")
            }
            value.toInt()
        }

    /**
     * Because only values above Int.MAX_VALUE are rejected, sign-extended negative entries still
     * come back as negative Ints.
     */
    fun readPackedInt32(tag: ProtoTag): IntArray =
        readPackedUInt32(tag)

    fun readPackedSInt64(tag: ProtoTag): LongArray {
        // The nested reader has its own cursor, and this reader has already moved past the whole
        // field.
        val packed = ProtoReader(readBytes(tag))
        val values = mutableListOf<Long>()

        while (packed.hasRemaining()) {
            val encoded = packed.readVarintValue()
            values += (encoded ushr 1) xor -(encoded and 1L)
        }

        return values.toLongArray()
    }

    fun skip(tag: ProtoTag) {
        // Wire type 1 is fixed 64-bit and 5 is fixed 32-bit; any other type, such as groups,
        // throws.
        when (tag.wireType) {
            0 -> Unit.also { readVarint() }
            1 -> skipBytes(8)
            2 -> {
                val length = readVarint()
                if (length > Int.MAX_VALUE.toLong()) {
                    throw IOException("Protobuf-Feld ist zu groß.")
                }
                skipBytes(length.toInt())
            }
            5 -> skipBytes(4)
            else -> throw IOException("Nicht unterstützter Protobuf-Wire-Type ${tag.wireType}.")
        }
    }

    private fun requireWireType(tag: ProtoTag, expected: Int) {
        if (tag.wireType != expected) {
            throw IOException("Unerwarteter Protobuf-Wire-Type ${tag.wireType} für Feld ${tag.fieldNumber}.")
        }
    }

    internal fun readVarintValue(): Long = readVarint()

    private fun readPacked(
        tag: ProtoTag,
        readValue: (ProtoReader) -> Int,
    ): IntArray {
        val packed = ProtoReader(readBytes(tag))
        val values = mutableListOf<Int>()

        while (packed.hasRemaining()) {
            values += readValue(packed)
        }

        return values.toIntArray()
    }

    private fun readVarint(): Long {
        var result = 0L
        // At most ten bytes, each carrying seven payload bits at shifts 0 to 63.
        for (shift in 0 until 64 step 7) {
            if (position >= bytes.size) {
                throw EOFException("Unvollständige Protobuf-Varint.")
            }

            val value = bytes[position++].toInt() and 0xff
            // At shift 63 only one bit still fits in a Long, so a tenth byte above 1 overflows.
            if (shift == 63 && value and 0xfe != 0) {
                throw IOException("Protobuf-Varint überschreitet 64 Bit.")
            }

            result = result or ((value and 0x7f).toLong() shl shift)
            if (value and 0x80 == 0) {
                return result
            }
        }

        throw IOException("Protobuf-Varint ist zu lang.")
    }

    private fun skipBytes(count: Int) {
        // Rejects negative counts and overruns; subtracting avoids overflow in position + count.
        if (count < 0 || count > bytes.size - position) {
            throw EOFException("Unvollständiges Protobuf-Feld.")
        }
        position += count
    }
}
