/*
 * Builds protobuf wire-format bytes in memory. Each write method emits a tag (field number shifted
 * left three, OR'd with the wire type) followed by a varint or a length-prefixed payload into one
 * shared buffer, and toByteArray returns everything written so far. Packed fields are first
 * written into a separate writer so their byte length is known before the prefix is emitted.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.ByteArrayOutputStream

internal class PbfProtoWriter {
    private val output = ByteArrayOutputStream()

    fun bytes(field: Int, value: ByteArray) {
        // Wire type 2: length-delimited
        tag(field, 2)
        varint(value.size.toLong())
        output.write(value)
    }

    fun string(field: Int, value: String) = bytes(field, value.toByteArray(Charsets.UTF_8))

    fun int32(field: Int, value: Int) {
        // Wire type 0: varint
        tag(field, 0)
        // A negative Int is sign-extended to Long, so it takes ten varint bytes.
        varint(value.toLong())
    }

    fun int64(field: Int, value: Long) {
        tag(field, 0)
        varint(value)
    }

    fun sint64(field: Int, value: Long) {
        tag(field, 0)
        varint(zigZag(value))
    }

    fun packedUInt32(field: Int, values: Iterable<Int>) = packed(field) { values.forEach { varint(it.toLong()) } }

    /**
     * Identical encoding to packedUInt32, because both write each value as a sign-extended varint.
     */
    fun packedInt32(field: Int, values: Iterable<Int>) = packedUInt32(field, values)

    fun packedSInt64(field: Int, values: Iterable<Long>) = packed(field) {
        values.forEach { varint(zigZag(it)) }
    }

    fun toByteArray(): ByteArray = output.toByteArray()

    private fun packed(field: Int, writeValues: PbfProtoWriter.() -> Unit) {
        val nested = PbfProtoWriter()
        nested.writeValues()
        val value = nested.toByteArray()
        // An empty list writes nothing, not even the tag, so the field is omitted.
        if (value.isNotEmpty()) bytes(field, value)
    }

    private fun tag(field: Int, wireType: Int) {
        // Field numbers must be positive; otherwise require throws IllegalArgumentException.
        require(field > 0)
        // For example, field 3 with wire type 2 gives (3 shl 3) or 2 = 26.
        varint(((field shl 3) or wireType).toLong())
    }

    private fun varint(value: Long) {
        var remaining = value
        // Emits seven bits at a time, setting 0x80 while more bits remain. For example, 300 gives
        // 0xAC then 0x02. Because ushr shifts in zeros, negative values also end, after ten bytes.
        while ((remaining and 0x7FL.inv()) != 0L) {
            output.write(((remaining and 0x7FL) or 0x80L).toInt())
            remaining = remaining ushr 7
        }
        output.write(remaining.toInt())
    }

    // ZigZag encoding maps signed values to unsigned so small magnitudes stay short
    private fun zigZag(value: Long): Long = (value shl 1) xor (value shr 63)
}
