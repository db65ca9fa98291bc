package com.pelvevan.ui.game.icons

/**
 * The size a team logo is shown at, in pixels.
 */
enum class LogoSize(val pixels: Int) {
    SMALL(64),
    LARGE(128),
}
