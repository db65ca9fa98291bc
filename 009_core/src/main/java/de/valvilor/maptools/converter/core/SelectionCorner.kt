/*
 * Names the four corners that resizedFromCorner can drag while the opposite one stays fixed.
 */
package de.valvilor.maptools.converter.core

enum class SelectionCorner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
