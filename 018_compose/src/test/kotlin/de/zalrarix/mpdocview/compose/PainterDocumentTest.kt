/*
 * Renders a painter-backed document into a 400 x 400 bitmap and samples single pixels. These
 * checks cover fitting, refitting on size changes, zooming about the display centre, the zoom
 * limits, the min/max toggle and panning. The page's red and blue halves show where its centre
 * lands after each step.
 */
package de.zalrarix.mpdocview.compose

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import java.awt.image.BufferedImage
import kotlin.math.sqrt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PainterDocumentTest {

    // 200 x 100 px, red left half, blue right half
    private val page = BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB).apply {
        val g = createGraphics()
        g.color = java.awt.Color.RED; g.fillRect(0, 0, 100, 100)
        g.color = java.awt.Color.BLUE; g.fillRect(100, 0, 100, 100)
        g.dispose()
    }.toComposeImageBitmap()

    /**
     * Each call draws into a fresh bitmap at density 1, so bitmap pixels equal display units, and
     * passes the current redraw counter to render.
     */
    private fun Document.colorAt(x: Int, y: Int): Color {
        val target = ImageBitmap(400, 400)
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(target), Size(400f, 400f)) {
            render(this, state.value.redrawRequest)
        }
        return target.toPixelMap()[x, y]
    }

    @Test
    fun fitsZoomsAndPans() {
        val document = PainterDocument(painter = BitmapPainter(page))
        assertFalse(document.state.value.empty)
        document.setDisplaySize(Size(400f, 400f))
        document.autofitEnabled = true

        // Fitted: 400 x 200 px, centered, so the page spans y 100..300.
        assertEquals(2.0, document.viewport.fitScale)
        assertEquals(1.0, document.state.value.scale, 1e-9)
        assertEquals(Color.Red, document.colorAt(100, 200))
        assertEquals(Color.Blue, document.colorAt(300, 200))
        assertEquals(0f, document.colorAt(200, 50).alpha)

        // A size change refits while autofit is on.
        document.setDisplaySize(Size(200f, 400f))
        // At 200 wide the fit is min(200/200, 400/100) = 1.
        assertEquals(1.0, document.viewport.documentScaling)
        document.setDisplaySize(Size(400f, 400f))

        val redraws = document.state.value.redrawRequest
        // Zooming in turns autofit off, multiplies the scale by √2 and bumps the redraw counter
        // once.
        document.zoomIn()
        assertFalse(document.state.value.autofitEnabled)
        assertEquals(sqrt(2.0), document.state.value.scale, 1e-9)
        assertEquals(redraws + 1, document.state.value.redrawRequest)
        // Zoomed about the display center: the page's center stays at (200, 200).
        assertEquals(Color.Red, document.colorAt(195, 200))
        assertEquals(Color.Blue, document.colorAt(205, 200))
        // At √2 the page is about 566 px wide around x 200, reaching left to about -83, so x 60 is
        // still red.
        assertEquals(Color.Red, document.colorAt(200 - 140, 200))
        document.zoomOut()
        assertEquals(1.0, document.state.value.scale, 1e-9)
        document.zoomOut()
        // Going below 1.0 is clamped, and zooming out is reported as unavailable.
        assertEquals(1.0, document.state.value.scale, 1e-9) // clamped at minScale
        assertFalse(document.state.value.canZoomOut)

        // From the minimum, the toggle jumps to the maximum 5. Toggling again returns to the
        // fitted view with autofit on.
        document.toggleZoomOnMinMaxScale()
        assertEquals(5.0, document.state.value.scale, 1e-9)
        assertFalse(document.state.value.canZoomIn)
        document.toggleZoomOnMinMaxScale()
        assertTrue(document.state.value.autofitEnabled)
        assertEquals(1.0, document.state.value.scale, 1e-9)

        // Pan: the page's center moves to (300, 200).
        document.setBothRefPoints(DisplayCoordinate(200.0, 200.0))
        document.setDisplayRefPoint(DisplayCoordinate(300.0, 200.0))
        assertFalse(document.state.value.autofitEnabled)
        assertEquals(Color.Red, document.colorAt(290, 200))
        assertEquals(Color.Blue, document.colorAt(310, 200))
        document.fitInView()
        // Refitting recentres the page, so x 210 is blue again.
        assertEquals(Color.Blue, document.colorAt(210, 200))
    }
}
