package com.pelvevan.ui.game.icons

/**
 * The sizes a team's roster logo is drawn at.
 */
enum class LogoSize {
    SMALL,
}
