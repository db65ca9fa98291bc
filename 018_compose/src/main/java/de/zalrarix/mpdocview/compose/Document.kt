/*
 * Contract for a zoomable, pannable document shown in a display area. Callers watch its
 * capabilities and scale through the state flow and adjust gesture switches and scale limits
 * through the mutable properties. Display and document sizes feed the viewport, and render draws
 * the content with an optional overlay. The fit and zoom calls take an optional display-space
 * pivot.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope

import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import de.zalrarix.mpdocview.core.viewport.Viewport

import kotlinx.coroutines.flow.StateFlow

interface Document {
    /**
     * Observable snapshot of the flags and scale. DocumentState derives the can-flags that UI
     * controls read from it.
     */
    val state: StateFlow<DocumentState>

    var autofitEnabled: Boolean
    var zoomEnabled: Boolean
    var panEnabled: Boolean
    var rotationEnabled: Boolean
    var minScale: Double
    var maxScale: Double

    val viewport: Viewport

    fun setDisplaySize(size: Size)
    fun setDocumentSize(size: Size)
    fun render(drawScope: DrawScope, redrawRequest: Long, overlay: (DrawScope.() -> Unit)? = null)

    fun fitInView(silent: Boolean = false)
    fun setDisplayRefPoint(displayRefPoint: DisplayCoordinate)
    fun setBothRefPoints(displayRefPoint: DisplayCoordinate)

    fun zoom(by: Double, pivot: DisplayCoordinate? = null)
    fun zoomIn(pivot: DisplayCoordinate? = null)
    fun zoomOut(pivot: DisplayCoordinate? = null)
    fun zoomInMaxScale(pivot: DisplayCoordinate? = null)
    fun zoomOutMinScale(pivot: DisplayCoordinate? = null)
    fun toggleZoomOnMinMaxScale(pivot: DisplayCoordinate? = null)
}
