/*
 * Holds a circle drawn as a screen polygon plus its bounding rectangle and tests whether a point
 * lies inside using even-odd ray crossing.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal data class CircleScreenGeometry(
    val points: List<Offset>,
    val bounds: Rect,
) {
    fun contains(point: Offset): Boolean {
        if (points.size < 3 || !bounds.contains(point)) return false
        var inside = false
        var previous = points.last()
        points.forEach { current ->
            if ((current.y > point.y) != (previous.y > point.y)) {
                val crossingX = (previous.x - current.x) * (point.y - current.y) /
                    (previous.y - current.y) + current.x
                if (point.x < crossingX) inside = !inside
            }
            previous = current
        }
        return inside
    }
}
