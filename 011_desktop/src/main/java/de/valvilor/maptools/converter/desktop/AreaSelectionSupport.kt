package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.CircleSelection
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.SelectionCorner
import de.valvilor.maptools.converter.core.greatCircleKilometers
import de.valvilor.maptools.converter.core.preview.PreviewLabel

/** One undo or redo: the selection to show and the history that follows it. */
data class HistoryStep(
    val targetState: List<MapSelectionShape>,
    val history: AreaSelectionHistory,
)

/** Label search over the Mapsforge POI databases of the detail sources. */
internal object PreviewSearch {
    private const val MAX_RESULTS = 50

    fun findPoiDatabases(detailSources: List<PreviewDetailSource>, query: String): List<PreviewLabel> {
        val needle = query.trim()
        if (needle.length < 2) return emptyList()
        return detailSources.mapNotNull { source -> source.poiPath }
            .distinct()
            .flatMap { path ->
                val bounds = MapsforgePoiSource.readMetadata(path).bounds
                MapsforgePoiSource.loadPreview(path, bounds).labels
            }
            .filter { label -> label.text.contains(needle, ignoreCase = true) }
            .distinctBy { label -> Triple(label.text, label.latitude, label.longitude) }
            .take(MAX_RESULTS)
    }
}

internal fun drawPreviewPoint(transform: MapCanvasTransform, latitude: Double, longitude: Double): Offset =
    transform.geoToScreen(longitude, latitude)

private const val HANDLE_RADIUS_PX = 10f
private const val MIN_RADIUS_KM = 0.01

/**
 * The topmost area under the point: its index, the area and the corner handle hit (null inside the
 * area, which means a move).
 */
internal fun areaHitAt(
    mapProjection: MapCanvasProjection,
    sourceBounds: GeoBounds,
    viewport: MapViewport,
    canvasSize: IntSize,
    areas: List<MapSelectionShape>,
    screenPoint: Offset,
): Triple<Int, MapSelectionShape, SelectionCorner?>? {
    val transform = MapCanvasTransform(
        mapProjection,
        viewport,
        canvasSize.width.coerceAtLeast(1).toFloat(),
        canvasSize.height.coerceAtLeast(1).toFloat(),
    )
    for (index in areas.indices.reversed()) {
        val area = areas[index]
        val rect = transform.normalizedAreaToScreenRect(area.normalizedEnvelope(sourceBounds))
        val corner = cornerHit(rect, screenPoint)
        if (corner != null) return Triple(index, area, corner)
        if (rect.contains(screenPoint)) return Triple(index, area, null)
    }
    return null
}

private fun cornerHit(rect: Rect, point: Offset): SelectionCorner? {
    val corners = listOf(
        SelectionCorner.TOP_LEFT to rect.topLeft,
        SelectionCorner.TOP_RIGHT to rect.topRight,
        SelectionCorner.BOTTOM_LEFT to rect.bottomLeft,
        SelectionCorner.BOTTOM_RIGHT to rect.bottomRight,
    )
    return corners.firstOrNull { (_, corner) -> (corner - point).getDistance() <= HANDLE_RADIUS_PX }?.first
}

/** Great-circle distance in km between two normalized points of these bounds. */
private fun GeoBounds.kilometersBetween(first: Offset, second: Offset): Double {
    fun latitude(y: Float) = north - (north - south) * y
    fun longitude(x: Float) = west + (east - west) * x
    return greatCircleKilometers(latitude(first.y), longitude(first.x), latitude(second.y), longitude(second.x))
}

internal fun GeoBounds.radiusBetween(center: Offset, current: Offset): Double =
    kilometersBetween(center, current).coerceAtLeast(MIN_RADIUS_KM)

/** Radius after dragging a handle from start to current: grows by the change of distance to the centre. */
internal fun GeoBounds.resizedCircleRadius(selection: CircleSelection, start: Offset, current: Offset): Double {
    val center = Offset(selection.centerX, selection.centerY)
    val change = kilometersBetween(center, current) - kilometersBetween(center, start)
    return (selection.radiusKilometers + change).coerceAtLeast(MIN_RADIUS_KM)
}

/** Applies the pan that a drag showed as an offset to the viewport and clears the offset. */
internal fun commitPanPreview(
    mapProjection: MapCanvasProjection,
    onViewportChange: (MapViewport) -> Unit,
    panPreviewOffset: MutableState<Offset>,
    canvasSize: MutableState<IntSize>,
    currentViewport: State<MapViewport>,
) {
    val transform = MapCanvasTransform(
        mapProjection,
        currentViewport.value,
        canvasSize.value.width.coerceAtLeast(1).toFloat(),
        canvasSize.value.height.coerceAtLeast(1).toFloat(),
    )
    val delta = transform.panDeltaForScreenTranslation(panPreviewOffset.value)
    panPreviewOffset.value = Offset.Zero
    onViewportChange(currentViewport.value.pan(delta.x, delta.y))
}
