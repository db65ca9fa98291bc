/*
 * Keeps a Viewport together with a Compose Matrix and a DocumentState flow derived from it, so
 * that a view can draw a document and apply zoom and pan to it. Size setters, fit, reference point
 * and zoom methods each build a new viewport through the Viewport's with* calls and pass it to
 * updateViewport, which stores it, rebuilds transform and publishes the relative scale. Enabling
 * autofit fits once and installs autoFitInView as onBoundsChange, which later size changes invoke.
 * Every method that moves or zooms the content disables autofit, except setBothRefPoints.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Matrix
import de.zalrarix.mpdocview.core.viewport.DisplayBounds
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.DocumentBounds
import de.zalrarix.mpdocview.core.viewport.VPF
import de.zalrarix.mpdocview.core.viewport.Viewport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.absoluteValue
import kotlin.math.min

/**
 * Base implementation of [Document].
 * All viewport construction and update operations go through the VPF facade.
 */
abstract class AbstractDocument : Document {
    /**
     * redrawRequest in this state is a counter; only its change matters to the view, so each
     * non-silent update adds one.
     */
    protected val _state = MutableStateFlow(DocumentState())
    override val state: StateFlow<DocumentState> = _state.asStateFlow()

    /**
     * Replaced on every updateViewport, never mutated in place, so it always matches the current
     * viewport.
     */
    protected var transform = Matrix()

    /**
     * Both start as Size.Unspecified, so the first real size passed to either setter always
     * differs and triggers an update.
     */
    protected var currentDisplaySize = Size.Unspecified
    protected var currentDocumentSize = Size.Unspecified

    private var _viewport: Viewport = VPF.createViewport()
    override val viewport: Viewport get() = _viewport

    // Invoked after the display or document size has changed; null if nothing is to be done.
    protected var onBoundsChange: ((Document) -> Unit)? = null

    /**
     * The setter runs its whole body even when the value is unchanged. On enabling, fitInView runs
     * before the callback is installed, and the redraw counter is bumped even if that fit was
     * silent.
     */
    override var autofitEnabled: Boolean
        get() = _state.value.autofitEnabled
        set(value) {
            if (value) {
                fitInView()
                onBoundsChange = ::autoFitInView
            } else onBoundsChange = null

            // Request a redraw on enabling Autofit (i.e. fit inside display bounds).
            if (value) _state.update { state -> state.copy(redrawRequest = state.redrawRequest + 1, autofitEnabled = true) }
            else _state.update { state -> state.copy(autofitEnabled = false) }
        }

    override var zoomEnabled: Boolean
        get() = _state.value.zoomEnabled
        set(value) = _state.update { state -> state.copy(zoomEnabled = value) }

    override var panEnabled: Boolean
        get() = _state.value.panEnabled
        set(value) = _state.update { state -> state.copy(panEnabled = value) }

    override var rotationEnabled: Boolean
        get() = _state.value.rotationEnabled
        set(value) = _state.update { state -> state.copy(rotationEnabled = value) }

    // The scale limits are relative to the fit scale and must satisfy 0 < min <= max.
    override var minScale: Double
        get() = _state.value.minScale
        set(value) {
            // Violations throw IllegalArgumentException. With maxScale 4, setting minScale to 5
            // fails, so to raise both limits set maxScale first.
            require(value > 0.0 && value <= maxScale)
            _state.update { state -> state.copy(minScale = value) }
        }

    override var maxScale: Double
        get() = _state.value.maxScale
        set(value) {
            require(value > 0.0 && value >= minScale)
            _state.update { state -> state.copy(maxScale = value) }
        }

    /**
     * Central point for updating the viewport, providing all necessary housekeeping steps
     * @param viewport The new [_viewport]
     * @param silent If true, [DocumentState.redrawRequest] will NOT be incremented for triggering a redraw in the view.
     **/
    protected fun updateViewport(viewport: Viewport, silent: Boolean = false) {
        // The fit guard rejects NaN, infinity and non-positive fit scales, as from a zero-size
        // canvas, and then keeps the previous scale. Otherwise, documentScaling 3 and fitScale 1.5
        // publish scale 2.
        _viewport = viewport
        // Converts the six affine entries into Compose's column-major 4x4 layout.
        transform = _viewport.documentToDisplayTransformMatrixEntries.toMatrix()
        val fit = viewport.fitScale
        _state.update { state ->
            state.copy(
                redrawRequest = if (silent) state.redrawRequest else state.redrawRequest + 1L,
                // Update the current scale. Careful when no document or display size is known yet. Check some extreme
                // case that may occur due to zero-size canvas (just to be sure).
                scale = if (fit.absoluteValue <= Double.MAX_VALUE && fit > 0.0) viewport.documentScaling / fit
                else state.scale
            )
        }
    }

    protected fun displayBounds(): DisplayBounds =
        VPF.createDisplayBounds(0.0, currentDisplaySize.width.toDouble(), 0.0, currentDisplaySize.height.toDouble())

    protected fun documentBounds(): DocumentBounds =
        VPF.createDocumentBounds(0.0, currentDocumentSize.width.toDouble(), 0.0, currentDocumentSize.height.toDouble())

    override fun setDisplaySize(size: Size) {
        // Size changes update silently; any redraw comes from the autofit callback. That callback
        // runs after the new bounds are stored, so it fits against them.
        if (size != currentDisplaySize) {
            currentDisplaySize = size
            updateViewport(viewport.withBounds(displayBounds()), true)
            onBoundsChange?.invoke(this)
        }
    }

    override fun setDocumentSize(size: Size) {
        if (size != currentDocumentSize) {
            currentDocumentSize = size
            updateViewport(viewport.withBounds(documentBounds = documentBounds()), true)
            onBoundsChange?.invoke(this)
        }
    }

    override fun fitInView(silent: Boolean) {
        updateViewport(viewport.withFitCenteredInsideDisplayBounds(), silent)
    }

    override fun setDisplayRefPoint(displayRefPoint: DisplayCoordinate) {
        // Turning autofit off clears onBoundsChange, so a later resize does not undo the user's
        // positioning.
        autofitEnabled = false
        updateViewport(viewport.withTransforms(displayRefPoint = displayRefPoint))
    }

    override fun setBothRefPoints(displayRefPoint: DisplayCoordinate) =
        updateViewport(viewport.withBothRefPoints(displayRefPoint))

    // Restricts the requested scaling to [minScale, maxScale] relative to the fit scale.
    private fun clampedDocumentScaling(requestedDocumentScaling: Double): Double =
        requestedDocumentScaling.coerceIn(viewport.fitScale * minScale, viewport.fitScale * maxScale)

    override fun zoom(by: Double, pivot: DisplayCoordinate?) {
        autofitEnabled = false

        // With fitScale 1, minScale 0.5 and maxScale 4, documentScaling 2 zoomed by 3 requests 6
        // and is clamped to 4. Without a pivot, the display center is used.
        val newDocumentScaling = clampedDocumentScaling(viewport.documentScaling * by)
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(newDocumentScaling, newPivot))
    }

    override fun zoomIn(pivot: DisplayCoordinate?) {
        autofitEnabled = false

        // Each step multiplies by the square root of two, so two zoomIn calls double the scaling
        // before clamping.
        val newDocumentScaling = clampedDocumentScaling(viewport.documentScaling * SQRT_TWO)
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(newDocumentScaling, newPivot))
    }

    override fun zoomOut(pivot: DisplayCoordinate?) {
        autofitEnabled = false

        val newDocumentScaling = clampedDocumentScaling(viewport.documentScaling * ONE_OVER_SQRT_TWO)
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(newDocumentScaling, newPivot))
    }

    override fun zoomInMaxScale(pivot: DisplayCoordinate?) {
        autofitEnabled = false

        // Jumps straight to the upper limit with no clamping, since the value is the limit itself.
        val newDocumentScaling = viewport.fitScale * maxScale
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(newDocumentScaling, newPivot))
    }

    override fun zoomOutMinScale(pivot: DisplayCoordinate?) {
        autofitEnabled = false

        val newDocumentScaling = viewport.fitScale * minScale
        val newPivot = pivot ?: viewport.displayCoordinateFor(viewport.normalizedDisplayCenter)
        updateViewport(viewport.withDocumentScaling(newDocumentScaling, newPivot))
    }

    override fun toggleZoomOnMinMaxScale(pivot: DisplayCoordinate?) {
        val minDocumentScaling = viewport.fitScale * minScale
        val maxDocumentScaling = viewport.fitScale * maxScale
        // Compares against the midpoint of the scaling range. With fitScale 1, minScale 0.5 and
        // maxScale 4 the midpoint is 2.25: scaling 1 zooms to 4, while scaling 3 re-enables
        // autofit.
        if (viewport.documentScaling < (minDocumentScaling + maxDocumentScaling) / 2) zoomInMaxScale(pivot)
        else autofitEnabled = true
    }

    /**
     * Takes the smaller ratio so both dimensions fit. A 200x100 document in a 400x400 area gives 2
     * and 4 and returns 2. A zero document dimension yields Float infinity for that ratio, so min
     * returns the other one.
     */
    protected fun fitScale(docWidth: Float, docHeight: Float, fitWidth: Float, fitHeight: Float): Float {
        val scaleWidth = fitWidth / docWidth
        val scaleHeight = fitHeight / docHeight
        return min(scaleWidth, scaleHeight)
    }
}
