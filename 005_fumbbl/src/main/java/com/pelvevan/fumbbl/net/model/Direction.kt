/*
 * The eight compass directions, written on the wire as capitalised names such as Southeast; any
 * other string fails to decode.
 */
package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.api.serialization.FumbblEnum
import com.pelvevan.fumbbl.net.api.serialization.FumbblEnumSerializer
import kotlinx.serialization.Serializable

/**
 * A compass direction on the field (scatter, throw-in, ball placement).
 */
@Serializable(with = DirectionSerializer::class)
enum class Direction(override val id: String) : FumbblEnum {
    NORTH("North"),
    NORTHEAST("Northeast"),
    EAST("East"),
    SOUTHEAST("Southeast"),
    SOUTH("South"),
    SOUTHWEST("Southwest"),
    WEST("West"),
    NORTHWEST("Northwest"),
}

/**
 * Binds the generic serializer to Direction, so the annotation can name a class that takes no
 * arguments.
 */
class DirectionSerializer : FumbblEnumSerializer<Direction>(Direction::class)
