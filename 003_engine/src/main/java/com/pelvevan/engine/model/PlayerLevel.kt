package com.pelvevan.engine.model

/**
 * The level a player has reached with the star player points he earned.
 */
enum class PlayerLevel(val description: String) {
    ROOKIE("Rookie"),
}
