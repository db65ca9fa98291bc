/*
 * Outlines a parallelogram that fills the given size, with horizontal top and bottom edges slid
 * apart by tan(angleDegrees.toRadians()) times the height.
 */
package com.pelvevan.ui.game.view

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.pelvevan.ui.toRadians
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.tan

class ParallelogramShape(private val angleDegrees: Float) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val h = size.height
        val w = size.width

        // Shift depends on slope (tan of angle) and height
        val rawShift = (tan(angleDegrees.toRadians()) * h).toFloat()

        // Avoid invalid invert
        val shift = if (-w + 1f > w - 1f) rawShift else rawShift.coerceIn(-w + 1f, w - 1f)

        val innerWidth = (w - abs(shift)).coerceAtLeast(1f)

        // A positive shift moves the top edge right and a negative one moves the bottom edge
        // right; for example, w=100, h=50 and shift 50 give a top edge from 50 to 100 and a bottom
        // edge from 0 to 50.
        val topLeftX = max(0f, shift)
        val bottomLeftX = max(0f, -shift)
        val topRightX = topLeftX + innerWidth
        val bottomRightX = bottomLeftX + innerWidth

        val path = Path().apply {
            moveTo(topLeftX, 0f)
            lineTo(topRightX, 0f)
            lineTo(bottomRightX, h)
            lineTo(bottomLeftX, h)
            close()
        }

        return Outline.Generic(path)
    }
}
