/*
 * Writes an enum constant as its FumbblEnum id string and reads it back through a lookup built
 * once from all of the enum's constants. Subclasses such as DirectionSerializer fix the type
 * argument.
 */
package com.pelvevan.fumbbl.net.api.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.reflect.KClass

/**
 * Maps the constants of [enumType] to and from their [FumbblEnum.id] strings.
 */
open class FumbblEnumSerializer<T>(private val enumType: KClass<T>) : KSerializer<T> where T : Enum<T>, T : FumbblEnum {
    /**
     * If two constants share an id, associateBy keeps the last one, so decoding that id yields
     * only that constant.
     */
    private val byId: Map<String, T> = enumType.java.enumConstants.associateBy { it.id }

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(enumType.java.name, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) {
        encoder.encodeString(value.id)
    }

    override fun deserialize(decoder: Decoder): T {
        val id = decoder.decodeString()
        // The lookup is exact and case-sensitive, and an unknown id throws instead of returning
        // null.
        return byId[id] ?: throw SerializationException("Unknown ${enumType.simpleName} id: $id")
    }
}
