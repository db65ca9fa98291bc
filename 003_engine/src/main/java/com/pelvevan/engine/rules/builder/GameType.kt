package com.pelvevan.engine.rules.builder

import kotlinx.serialization.Serializable

/**
 * The format of a game: the standard eleven-a-side game, the seven-a-side game, or the dungeon and
 * gutter variants that challenges are tagged with.
 */
@Serializable
enum class GameType {
    STANDARD,
    BB7,
    DUNGEON_BOWL,
    GUTTER_BOWL,
}

/**
 * The edition of the rules a game or challenge is played under.
 */
@Serializable
enum class GameVersion {
    BB2020,
    BB2025,
}
