/*
 * Wraps the server's numeric player state; the serializer writes and reads the bare Int instead of
 * an object with an id field.
 */
package com.pelvevan.fumbbl.net.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A player's state as the game server sends it: one number, written as is.
 */
@Serializable(with = PlayerStateSerializer::class)
data class PlayerState(val id: Int)

class PlayerStateSerializer : KSerializer<PlayerState> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.pelvevan.fumbbl.net.model.PlayerState", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: PlayerState) {
        encoder.encodeInt(value.id)
    }

    /**
     * Any Int is accepted, with no check against known states, so a 1 on the wire becomes
     * PlayerState(1).
     */
    override fun deserialize(decoder: Decoder): PlayerState = PlayerState(decoder.decodeInt())
}
