/*
 * Models the visible map window in normalized 0 to 1 coordinates; zooming, panning and focusing
 * each return a new instance clamped to stay inside the unit square.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.NormalizedMapArea
import kotlin.math.max

data class MapViewport(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /**
     * Keeps the map point under the cursor fixed: at left 0.25, width 0.5, relativeX 0.5 and
     * factor 0.5, mapX is 0.5 and nextWidth is 0.25, so the new left is 0.375, with sizes held
     * between 0.004 and 1.
     */
    fun zoomAt(relativeX: Float, relativeY: Float, factor: Float): MapViewport {
        val nextWidth = (width * factor).coerceIn(0.004f, 1f)
        val nextHeight = (height * factor).coerceIn(0.004f, 1f)
        val mapX = left + relativeX.coerceIn(0f, 1f) * width
        val mapY = top + relativeY.coerceIn(0f, 1f) * height
        return fromTopLeft(
            mapX - relativeX * nextWidth,
            mapY - relativeY * nextHeight,
            nextWidth,
            nextHeight,
        )
    }

    fun pan(deltaX: Float, deltaY: Float): MapViewport = fromTopLeft(left + deltaX, top + deltaY, width, height)

    /**
     * Keeps the size and shifts the origin back inside the square, so left 0.8 with width 0.5
     * becomes 0.5.
     */
    private fun fromTopLeft(left: Float, top: Float, width: Float, height: Float): MapViewport {
        val safeLeft = left.coerceIn(0f, 1f - width)
        val safeTop = top.coerceIn(0f, 1f - height)
        return MapViewport(safeLeft, safeTop, safeLeft + width, safeTop + height)
    }

    companion object {
        val Full = MapViewport(0f, 0f, 1f, 1f)

        fun centeredAt(x: Float, y: Float, span: Float): MapViewport {
            val safeSize = span.coerceIn(0.004f, 1f)
            val safeLeft = (x - safeSize / 2f).coerceIn(0f, 1f - safeSize)
            val safeTop = (y - safeSize / 2f).coerceIn(0f, 1f - safeSize)
            return MapViewport(safeLeft, safeTop, safeLeft + safeSize, safeTop + safeSize)
        }

        /**
         * Always yields a square window whose side is the larger area side plus 30 percent, so a
         * 0.2 by 0.1 area gives 0.26.
         */
        fun focusedOn(area: NormalizedMapArea): MapViewport =
            centeredAt(
                (area.left + area.right) / 2f,
                (area.top + area.bottom) / 2f,
                max(area.widthFraction, area.heightFraction) * 1.3f,
            )
    }
}
