/*
 * Represents a rectangle in normalized 0..1 coordinates, where top is less than bottom, and checks
 * this when it is built. Moving or resizing returns a new instance. translated shifts the
 * rectangle without changing its size and clamps it inside the unit square. resizedFromCorner
 * keeps the opposite corner fixed and hands off to fromDrag, which orders and clamps two drag
 * points and enforces a minimum span.
 */
package de.valvilor.maptools.converter.core

import kotlin.math.max
import kotlin.math.min

data class NormalizedMapArea(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Any violation throws IllegalArgumentException, so raw pointer input is better routed through
     * fromDrag, which clamps before constructing.
     */
    init {
        require(left in 0f..1f && right in 0f..1f) { "Horizontal values must be normalized." }
        require(top in 0f..1f && bottom in 0f..1f) { "Vertical values must be normalized." }
        require(left < right) { "The selected area must have a positive width." }
        require(top < bottom) { "The selected area must have a positive height." }
    }

    val widthFraction: Float
        get() = right - left

    val heightFraction: Float
        get() = bottom - top

    val areaFraction: Float
        get() = widthFraction * heightFraction

    fun translated(deltaX: Float, deltaY: Float): NormalizedMapArea {
        // Capping left at 1 minus the width keeps right inside the square; e.g. left 0.7, width
        // 0.2, deltaX 0.3 gives 1.0, clamped to 0.8, so right is 1.0.
        val translatedLeft = (left + deltaX).coerceIn(0f, 1f - widthFraction)
        val translatedTop = (top + deltaY).coerceIn(0f, 1f - heightFraction)

        return NormalizedMapArea(
            left = translatedLeft,
            top = translatedTop,
            right = translatedLeft + widthFraction,
            bottom = translatedTop + heightFraction,
        )
    }

    fun resizedFromCorner(
        corner: SelectionCorner,
        x: Float,
        y: Float,
        minimumSpan: Float = 0.01f,
    ): NormalizedMapArea = when (corner) {
        // The corner opposite the dragged one stays fixed; since fromDrag reorders the points,
        // dragging past it flips the rectangle instead of failing.
        SelectionCorner.TOP_LEFT -> fromDrag(x, y, right, bottom, minimumSpan)
        SelectionCorner.TOP_RIGHT -> fromDrag(left, y, x, bottom, minimumSpan)
        SelectionCorner.BOTTOM_LEFT -> fromDrag(x, top, right, y, minimumSpan)
        SelectionCorner.BOTTOM_RIGHT -> fromDrag(left, top, x, y, minimumSpan)
    }

    companion object {
        val Full = NormalizedMapArea(
            left = 0f,
            top = 0f,
            right = 1f,
            bottom = 1f,
        )

        fun fromDrag(
            startX: Float,
            startY: Float,
            endX: Float,
            endY: Float,
            minimumSpan: Float = 0.01f,
        ): NormalizedMapArea {
            // The 0.001 lower bound keeps the width and height positive, as init requires.
            require(minimumSpan in 0.001f..1f) { "The minimum span must be normalized." }

            val rawLeft = min(startX, endX).coerceIn(0f, 1f)
            val rawTop = min(startY, endY).coerceIn(0f, 1f)
            val rawRight = max(startX, endX).coerceIn(0f, 1f)
            val rawBottom = max(startY, endY).coerceIn(0f, 1f)

            // Keep room for the minimum span, then stretch the far edges to reach it.
            val left = rawLeft.coerceAtMost(1f - minimumSpan)
            val top = rawTop.coerceAtMost(1f - minimumSpan)
            // Example: x from 0.995 to 0.999 with span 0.01 gives left 0.99 and lifts right to
            // 1.0.
            val right = rawRight.coerceAtLeast(left + minimumSpan).coerceAtMost(1f)
            val bottom = rawBottom.coerceAtLeast(top + minimumSpan).coerceAtMost(1f)

            return NormalizedMapArea(
                left = left,
                top = top,
                right = right,
                bottom = bottom,
            )
        }
    }
}
