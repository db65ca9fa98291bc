/*
 * Renders page 1 of a sample PDF to a bitmap, wraps it in a PainterDocument and shows it in a
 * Swing window through DocumentView, which draws the document into a Compose canvas on every
 * repaint. A collector on the document's state flow prints each state and asks for a repaint. The
 * main function then runs a series of steps; each one is applied on the Swing event thread, given
 * time to settle, painted at once and saved as a PNG.
 */
package examples

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import de.zalrarix.core.pdf.PDFPageRendererConfig
import de.zalrarix.core.pdf.PDFSize
import de.zalrarix.core.pdf.asImageBitmap
import de.zalrarix.core.pdf.icepdf.PDFPageRendererFactoryICEPdfImpl
import de.zalrarix.mpdocview.compose.Document
import de.zalrarix.mpdocview.compose.PainterDocument
import de.zalrarix.mpdocview.core.viewport.DisplayCoordinate
import java.awt.Graphics
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.image.BufferedImage
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Shows a [Document] in a window: renders it through a Compose draw scope on each repaint. */
private class DocumentView(val document: Document) : JComponent() {
    var lastFrame: BufferedImage? = null

    init {
        addComponentListener(object : ComponentAdapter() {
            // Keeps the document's display size equal to the component size, so the final window
            // resize reaches the document.
            override fun componentResized(e: ComponentEvent) = document.setDisplaySize(Size(width.toFloat(), height.toFloat()))
        })
    }

    override fun paintComponent(g: Graphics) {
        if (width <= 0 || height <= 0) return
        val target = ImageBitmap(width, height)
        // A density of 1 makes one Compose unit equal one pixel, so the draw size matches the
        // component's pixels.
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(target), Size(width.toFloat(), height.toFloat())) {
            document.render(this, document.state.value.redrawRequest)
        }
        g.drawImage(target.toAwtImage().also { lastFrame = it }, 0, 0, null)
    }
}

/**
 * A window (needs a display, e.g. Xvfb) showing page 1 of a small PDF, rendered with ICEpdf, in a
 * PainterDocument: fit, zoom in and out, pan, toggle min/max zoom; the state flow reports each change.
 * Each step's picture goes to examples/target/document-view.
 */
fun main() = runBlocking {
    val out = Path.of("examples/target/document-view").createDirectories()
    // create returns a nullable renderer, and the !! stops the run with an exception when none is
    // made.
    val renderer = PDFPageRendererFactoryICEPdfImpl().create(samplePdfBytes(), PDFPageRendererConfig())!!
    val page = renderer.renderToImage(0, PDFSize(600.0, 600.0)).asImageBitmap()
    // The page is already copied into an ImageBitmap, so the renderer is released before the
    // window opens.
    renderer.dispose()

    val document = PainterDocument(painter = BitmapPainter(page))
    val view = DocumentView(document)
    val frame = JFrame("PainterDocument")
    val states = launch(Dispatchers.Default) {
        document.state.collect { s ->
            println("  state: scale %.3f, autofit %s, canZoomIn %s, canZoomOut %s, redraw #%d"
                .format(s.scale, s.autofitEnabled, s.canZoomIn, s.canZoomOut, s.redrawRequest))
            // State changes arrive on a background thread, and Swing components are repainted from
            // the event thread.
            SwingUtilities.invokeLater { view.repaint() }
        }
    }
    SwingUtilities.invokeAndWait {
        frame.contentPane.add(view)
        frame.setSize(640, 480)
        frame.isVisible = true
    }

    suspend fun step(name: String, action: () -> Unit) {
        println(name)
        // Each action runs on the event thread and the step waits for it; the 400 ms delay gives
        // the state collector time to request its repaint.
        SwingUtilities.invokeAndWait(action)
        delay(400)
        SwingUtilities.invokeAndWait {
            // paintImmediately paints synchronously, so lastFrame holds this step's picture when
            // it is written; "zoom in again" is saved as zoom-in-again.png.
            view.paintImmediately(0, 0, view.width, view.height)
            view.lastFrame?.let { ImageIO.write(it, "png", out.resolve("${name.replace(' ', '-')}.png").toFile()) }
        }
    }
    val center = { DisplayCoordinate(view.width / 2.0, view.height / 2.0) }
    step("fit in view") { document.autofitEnabled = true }
    step("zoom in") { document.zoomIn() }
    step("zoom in again") { document.zoomIn() }
    step("zoom out") { document.zoomOut() }
    step("pan right") {
        document.setBothRefPoints(center())
        document.setDisplayRefPoint(DisplayCoordinate(center().x + 100, center().y))
    }
    step("fit again") { document.fitInView() }
    step("toggle to max zoom") { document.toggleZoomOnMinMaxScale() }
    step("toggle back to fit") { document.toggleZoomOnMinMaxScale() }
    step("smaller window") { frame.setSize(400, 480) }

    // The state collector never finishes by itself, and runBlocking waits for its children, so the
    // collector is cancelled before the end.
    states.cancelAndJoin()
    SwingUtilities.invokeAndWait { frame.dispose() }
    println("pictures in ${out.toAbsolutePath()}")
}
