/*
 * Shows a Compose Painter as a document. setPainter takes the painter's intrinsic size, optionally
 * rescales it to fit fitInside, and sets the result as the document size. It then refreshes the
 * viewport bounds and clears the empty flag. render draws the painter at that size under the
 * inherited transform, then draws the overlay in the same transformed space.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter

import kotlinx.coroutines.flow.update

class PainterDocument(
    private val fitInside: Size? = null,
    painter: Painter? = null,
) : AbstractDocument() {
    private var painter: Painter? = painter

    private var _renderSize: Size = Size.Unspecified
    val renderSize get() = _renderSize

    init {
        // A null constructor painter skips setPainter, so the state keeps its default empty true.
        painter?.let { setPainter(painter) }
    }

    fun setPainter(painter: Painter?) {
        this.painter = painter

        if (painter != null) {
            val intrinsicSize = painter.intrinsicSize

            _renderSize = fitRenderSize(intrinsicSize, fitInside)

            setDocumentSize(renderSize)
            // The viewport bounds are refreshed only after the new document size has been set.
            updateViewport(viewport = viewport.withBounds(documentBounds = documentBounds()))

            _state.update { it.copy(empty = false) }
        } else {
            // Clearing the painter resets only the render size and the empty flag; the document
            // size and viewport keep their last values.
            _renderSize = Size.Unspecified
            _state.update { it.copy(empty = true) }
        }
    }

    override fun render(drawScope: DrawScope, redrawRequest: Long, overlay: (DrawScope.() -> Unit)?) {
        // With no painter nothing is drawn, and that includes the overlay.
        painter?.let { painter ->
            with(drawScope) {
                withTransform(
                    transformBlock = {
                        transform(this@PainterDocument.transform)
                    },
                ) {
                    with(painter) {
                        draw(renderSize)
                    }
                    // The overlay runs inside the same transform, so it draws in document
                    // coordinates.
                    overlay?.invoke(this)
                }
            }
        }
    }

    /**
     * When fitInside is given, width and height are multiplied by one common factor, which keeps
     * the aspect ratio. When it is null, the intrinsic size is used unchanged.
     */
    private fun fitRenderSize(intrinsicSize: Size, fitInside: Size?) =
        if (fitInside != null) {
            val scale = fitScale(intrinsicSize.width, intrinsicSize.height, fitInside.width, fitInside.height)
            Size(intrinsicSize.width * scale, intrinsicSize.height * scale)
        } else {
            intrinsicSize
        }
}
