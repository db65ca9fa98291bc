/*
 * Converts points between screen pixels on a canvas, the projection's world coordinates and
 * normalized map coordinates. The constructor projects the viewport corners into world space and
 * widens one side around the center so that world rectangle has the canvas aspect ratio. Every
 * conversion then scales linearly against that fixed rectangle. Screen-to-normalized goes through
 * world space into the projection, and normalized-to-screen does the reverse. An instance holds
 * one viewport and canvas size, so a change to either needs a new instance.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import de.valvilor.maptools.converter.core.NormalizedMapArea

class MapCanvasTransform(
    private val projection: MapCanvasProjection,
    private val viewport: MapViewport,
    private val canvasWidth: Float,
    private val canvasHeight: Float,
) {
    private val projectedViewport: Rect

    init {
        // Expand the projected viewport around its center so it matches the canvas aspect ratio.
        val topLeft = projection.normalizedToWorld(Offset(viewport.left, viewport.top))
        val bottomRight = projection.normalizedToWorld(Offset(viewport.right, viewport.bottom))
        // Spans are clamped to MIN_WORLD_SPAN so a collapsed viewport never causes a division by
        // zero here or in worldToScreen.
        val rawWidth = (bottomRight.x - topLeft.x).coerceAtLeast(MIN_WORLD_SPAN)
        val rawHeight = (bottomRight.y - topLeft.y).coerceAtLeast(MIN_WORLD_SPAN)
        // Canvas sizes below 1 count as 1, which keeps the aspect ratio finite for an unlaid-out
        // canvas.
        val canvasAspect = canvasWidth.coerceAtLeast(1f) / canvasHeight.coerceAtLeast(1f)
        val rawAspect = rawWidth / rawHeight
        val centerX = (topLeft.x + bottomRight.x) / 2f
        val centerY = (topLeft.y + bottomRight.y) / 2f
        // Only the narrower side is widened. For example, a 2×1 world span on a 400×100 canvas
        // (aspect 4) becomes 4×1.
        val fittedWidth = if (rawAspect < canvasAspect) rawHeight * canvasAspect else rawWidth
        val fittedHeight = if (rawAspect > canvasAspect) rawWidth / canvasAspect else rawHeight
        projectedViewport = Rect(
            left = centerX - fittedWidth / 2f,
            top = centerY - fittedHeight / 2f,
            right = centerX + fittedWidth / 2f,
            bottom = centerY + fittedHeight / 2f,
        )
    }

    fun geoToScreen(longitude: Double, latitude: Double): Offset =
        worldToScreen(projection.geoToWorld(longitude, latitude))

    fun normalizedToScreen(point: Offset): Offset =
        worldToScreen(projection.normalizedToWorld(point))

    fun screenToNormalized(point: Offset, clampToSource: Boolean = true): Offset {
        val relativeX = point.x / canvasWidth.coerceAtLeast(1f)
        val relativeY = point.y / canvasHeight.coerceAtLeast(1f)
        val x = projectedViewport.left + relativeX * (projectedViewport.right - projectedViewport.left)
        val y = projectedViewport.top + relativeY * (projectedViewport.bottom - projectedViewport.top)
        return projection.worldToNormalized(Offset(x, y), clampToSource)
    }

    fun normalizedAreaToScreenRect(area: NormalizedMapArea): Rect {
        val topLeft = normalizedToScreen(Offset(area.left, area.top))
        val bottomRight = normalizedToScreen(Offset(area.right, area.bottom))
        return Rect(topLeft = topLeft, bottomRight = bottomRight)
    }

    fun visibleNormalizedArea(): NormalizedMapArea {
        // Corners are sorted with minOf and maxOf so the area stays ordered whichever way the
        // projection orients its axes.
        val topLeft = projection.worldToNormalized(projectedViewport.topLeft, true)
        val bottomRight = projection.worldToNormalized(projectedViewport.bottomRight, true)
        return NormalizedMapArea(
            left = minOf(topLeft.x, bottomRight.x),
            top = minOf(topLeft.y, bottomRight.y),
            right = maxOf(topLeft.x, bottomRight.x),
            bottom = maxOf(topLeft.y, bottomRight.y),
        )
    }

    // Normalized offset by which the view moves when the canvas content is dragged by the given screen translation.
    fun panDeltaForScreenTranslation(translation: Offset): Offset {
        val center = Offset(canvasWidth / 2f, canvasHeight / 2f)
        val oldCenter = screenToNormalized(center, clampToSource = false)
        // Dragging content by t shows what lay at center minus t. Clamping is off so that a pan
        // near the source edge still yields its full delta.
        val newCenter = screenToNormalized(center - translation, clampToSource = false)
        return newCenter - oldCenter
    }

    /**
     * Maps the fitted world rectangle linearly onto 0..canvasWidth and 0..canvasHeight.
     */
    private fun worldToScreen(point: Offset): Offset =
        Offset(
            x = ((point.x - projectedViewport.left) / (projectedViewport.right - projectedViewport.left)) * canvasWidth,
            y = ((point.y - projectedViewport.top) / (projectedViewport.bottom - projectedViewport.top)) * canvasHeight,
        )

    private companion object {
        const val MIN_WORLD_SPAN = 1e-7f
    }
}
