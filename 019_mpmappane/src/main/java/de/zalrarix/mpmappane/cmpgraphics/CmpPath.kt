/*
 * Adapts a Compose Path to VCPath. It converts Double coordinates to Float and turns the boolean
 * direction flag into a Compose winding direction. Every add call appends a closed shape to the
 * same native path, so clear() is the only way to start over. Circle and square shapes are placed
 * by their center, and rectangles are placed by their top-left corner.
 */
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import de.zalrarix.mpmappane.vcgraphics.VCPath
import kotlin.math.min
import kotlin.ranges.coerceIn

internal class CmpPath(
    val nativePath: Path
) : VCPath {

    override fun clear() = nativePath.reset()

    override fun close() = nativePath.close()

    override fun moveTo(x: Double, y: Double) = nativePath.moveTo(x = x.toFloat(), y = y.toFloat())

    override fun lineTo(x: Double, y: Double) = nativePath.lineTo(x = x.toFloat(), y = y.toFloat())

    /**
     * true selects counterclockwise winding and false selects clockwise, which matters where
     * overlapping shapes are filled.
     */
    private fun direction(defaultDirection: Boolean): Path.Direction =
        if (defaultDirection)
            Path.Direction.CounterClockwise
        else
            Path.Direction.Clockwise

    /**
     * Both branches yield the same point; the origin simply reuses the shared Offset.Zero.
     */
    private fun center(x: Double, y: Double): Offset = when {
        x == 0.0 && y == 0.0 -> Offset.Zero
        else -> Offset(x = x.toFloat(), y = y.toFloat())
    }

    /**
     * The bounds span center plus or minus radius. A circle at (10, 20) with radius 5 fills the
     * box from 5 to 15 horizontally and from 15 to 25 vertically.
     */
    override fun addCircle(x: Double, y: Double, radius: Double, defaultDirection: Boolean) {
        nativePath.addOval(
            oval = Rect(center = center(x = x, y = y), radius = radius.toFloat()),
            direction = direction(defaultDirection = defaultDirection)
        )
    }

    /**
     * Here radius is half the side length, so radius 3 at (0, 0) adds a 6x6 square from -3 to 3.
     */
    override fun addRectangle(x: Double, y: Double, radius: Double, defaultDirection: Boolean) {
        nativePath.addRect(
            rect = Rect(center = center(x = x, y = y), radius = radius.toFloat()),
            direction = direction(defaultDirection = defaultDirection)
        )
    }

    override fun addRectangle(
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        defaultDirection: Boolean
    ) {
        // The right and bottom edges are summed in Double before being narrowed to Float.
        nativePath.addRect(
            rect = Rect(left = x.toFloat(), top = y.toFloat(), right = (x + width).toFloat(),  bottom = (y + height).toFloat()),
            direction = direction(defaultDirection = defaultDirection)
        )
    }

    override fun addRoundRectangle(
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        cornerRadius: Double,
        defaultDirection: Boolean,
    ) {
        // The radius is clamped to at most half the shorter side. With width 40, height 10 and
        // cornerRadius 8, the limit is 5, so r = 5, and a negative radius becomes 0. A negative
        // width or height makes the range empty, and coerceIn then throws
        // IllegalArgumentException.
        val r = cornerRadius.coerceIn(
            minimumValue = 0.0,
            maximumValue = min(width, height) / 2.0
        ).toFloat()
        nativePath.addRoundRect(
            roundRect = RoundRect(
                rect = Rect(left = x.toFloat(), top = y.toFloat(), right = (x + width).toFloat(),  bottom = (y + height).toFloat()),
                cornerRadius = CornerRadius(x = r)
            ),
            direction = direction(defaultDirection = defaultDirection)
        )
    }
}
