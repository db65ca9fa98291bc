/*
 * A field square whose serializer turns it into a two-element Int list, x first, and reads it
 * back.
 */
package com.pelvevan.fumbbl.net.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A square on the field; on the wire an `[x, y]` list.
 */
@Serializable(with = FieldCoordinateSerializer::class)
data class FieldCoordinate(val x: Int, val y: Int)

class FieldCoordinateSerializer : KSerializer<FieldCoordinate> {
    private val delegate = ListSerializer(Int.serializer())

    /**
     * Reuses the list's descriptor under this class's own serial name.
     */
    override val descriptor: SerialDescriptor = SerialDescriptor("com.pelvevan.fumbbl.net.model.FieldCoordinate", delegate.descriptor)

    override fun serialize(encoder: Encoder, value: FieldCoordinate) {
        encoder.encodeSerializableValue(delegate, listOf(value.x, value.y))
    }

    override fun deserialize(decoder: Decoder): FieldCoordinate {
        // Destructuring reads the first two elements: [14, 8] gives x 14 and y 8, a longer list
        // keeps only those two, and a shorter one throws IndexOutOfBoundsException.
        val (x, y) = decoder.decodeSerializableValue(delegate)
        return FieldCoordinate(x, y)
    }
}
