/*
 * File-private enum with three values: DIVIDER, LEFT_BOX and RIGHT_BOX.
 */
package com.pelvevan.ui.game.view

private enum class PathMode {
    DIVIDER,
    LEFT_BOX,
    RIGHT_BOX,
}
