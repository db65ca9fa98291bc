package com.pelvevan.net.messages

import com.pelvevan.net.GameId
import kotlinx.serialization.Serializable

/**
 * The constructor is private; the generated serializer can still build instances when decoding.
 */
@Serializable
data class LeaveGameMessage private constructor(
    val id: GameId
) : ClientMessage
