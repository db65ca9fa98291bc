package com.pelvevan.ui.game.icons

/**
 * The colour a die is drawn in: D3 and D6 brown, yellow when selected; the other dice in their
 * own colour.
 */
enum class DiceColor {
    DEFAULT,
    BROWN,
    YELLOW,
}
