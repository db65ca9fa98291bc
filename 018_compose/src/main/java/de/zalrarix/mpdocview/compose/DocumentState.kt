/*
 * Immutable snapshot of a document's switches, scale limits and current scale, with derived flags
 * telling the UI which actions are available.
 */
package de.zalrarix.mpdocview.compose

data class DocumentState(
    val redrawRequest: Long = 0L,
    val empty: Boolean = true,
    val autofitEnabled: Boolean = true,
    val zoomEnabled: Boolean = true,
    val panEnabled: Boolean = true,
    val rotationEnabled: Boolean = true,
    val minScale: Double = 1.0,
    val maxScale: Double = 5.0,
    val scale: Double = 1.0,
) {
    /**
     * Every derived flag is false while empty is true, so a document without content offers no
     * actions whatever the enable switches say.
     */
    val canAutoFit = !empty && zoomEnabled
    /**
     * The comparisons are strict, so with scale 5.0 and maxScale 5.0 canZoomIn is false, and with
     * scale 1.0 and minScale 1.0 canZoomOut is false.
     */
    val canZoomIn = !empty && zoomEnabled && scale < maxScale
    val canZoomOut = !empty && zoomEnabled && scale > minScale

    val canPan = !empty && panEnabled

    val canRotated = !empty && rotationEnabled
}
