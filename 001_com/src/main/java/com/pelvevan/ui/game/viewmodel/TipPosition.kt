package com.pelvevan.ui.game.viewmodel

// Different ways to position a Tip relative to something.
enum class TipPosition {
    /**
     * Only CENTER overlaps the parent element; every other value places the tip beside it or at a
     * corner.
     */
    CENTER, // Center the tip on a parent element.
    TOP, // Place the tip on top of a parent element.
    BOTTOM, // Place the tip on bottom of a parent element.
    LEFT, // Place the tip to the left of a parent element.
    RIGHT, // Place the tip to the right of a parent element.
    TOP_LEFT, // Place the tip to the top left of a parent element
    TOP_RIGHT, // Place the tip to the top right of a parent element
    BOTTOM_LEFT, // Place the tip to the bottom left of a parent element
    BOTTOM_RIGHT, // Place the tip to the bottom right of a parent element
}
