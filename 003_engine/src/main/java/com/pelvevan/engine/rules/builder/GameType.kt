package com.pelvevan.engine.rules.builder

import kotlinx.serialization.Serializable

/**
 * The format of a game: the standard eleven-a-side game or the seven-a-side game.
 */
@Serializable
enum class GameType {
    STANDARD,
    BB7,
}
