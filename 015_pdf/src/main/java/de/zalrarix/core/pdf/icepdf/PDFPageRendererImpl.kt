package de.zalrarix.core.pdf.icepdf

import de.zalrarix.core.pdf.PDFImage
import de.zalrarix.core.pdf.PDFImageBufferedImageImpl
import de.zalrarix.core.pdf.PDFPageRendererConfig
import de.zalrarix.core.pdf.PDFPageRendererCore
import de.zalrarix.core.pdf.PDFPageRotation
import de.zalrarix.core.pdf.PDFSize
import de.zalrarix.core.pdf.PDFViewport
import de.zalrarix.core.pdf.bufferedImageForImageFormat
import java.awt.Color
import java.awt.image.BufferedImage
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.icepdf.core.pobjects.Document
import org.icepdf.core.pobjects.Page

/**
 * The actual operation implementation conducting the rendering of PDF page content
 * to bitmap-based image data using ICEpdf.
 *
 * Any created instance of [PDFPageRenderer] must be released by calling
 * [PDFPageRendererCore.dispose] once no longer needed.
 */
internal class PDFPageRendererImpl(
    private val pdfDocument: Document, private val pdfPageRendererConfig: PDFPageRendererConfig
) : PDFPageRendererCore() {

    override val numberOfPages: Int
        get() = pdfDocument.numberOfPages

    override suspend fun intrinsicPageSize(
        pageIndex: Int,
        userPageRotation: PDFPageRotation,
    ): PDFSize {
        // For a document with no pages the range is 0..-1, so every index fails with
        // IllegalStateException.
        check(pageIndex in 0..(numberOfPages - 1)) {
            "The page index $pageIndex is out of range [0 .. ${numberOfPages - 1}]."
        }

        return withContext(Dispatchers.Default) {
            val pdfPage = pdfDocument.pageTree.getPage(pageIndex)
            val originalPageDimension = pdfPage.getPageBoundary(Page.BOUNDARY_CROPBOX)
            // The page's own rotation is negated, as the user rotation is when painting, so both
            // are combined in the same sense.
            val intrinsicPageRotation = normalizeRotation(-pdfPage.pageRotation.toInt())
            // The size comes from the crop box, with width and height following the combined
            // rotation.
            renderedSize(
                originalPageDimension.width,
                originalPageDimension.height,
                addRotations(intrinsicPageRotation, userPageRotation.rotationAngle)
            )
        }
    }

    override suspend fun renderToImage(
        pageIndex: Int,
        fitSize: PDFSize,
        userPageRotation: PDFPageRotation,
        viewport: PDFViewport?,
    ): PDFImage {

        // Render to bitmap
        val bitmap = renderToBufferedImage(
            pageIndex,
            fitSize,
            userPageRotation,
            viewport
        )

        // Simply wrap the BufferedImage in a new PDFImageBufferedImageImpl
        return PDFImageBufferedImageImpl(bitmap, pdfPageRendererConfig)
    }

    /**
     * Renders the page identified by [pageIndex] to fit into the [fitSize] and returns
     * the result as a [BufferedImage].
     */
    private suspend fun renderToBufferedImage(
        pageIndex: Int,
        fitSize: PDFSize,
        userPageRotation: PDFPageRotation,
        viewport: PDFViewport?,
    ): BufferedImage {
        check(pageIndex in 0..(numberOfPages - 1)) {
            "The page index $pageIndex is out of range [0 .. ${numberOfPages - 1}]."
        }

        return withContext(Dispatchers.Default) {
            // Determine the intrinsic page size and the scale ratio for a proportionate
            // scaling to the fitSize provided
            val intrinsicPageSize = intrinsicPageSize(pageIndex, userPageRotation)
            val ratio = fitScale(
                intrinsicPageSize.width,
                intrinsicPageSize.height,
                fitSize.width,
                fitSize.height
            )

            // Rounded to whole pixels; for example, width 612 at ratio 0.5 gives 306.
            val targetWidth =
                (intrinsicPageSize.width * ratio).roundToInt()
            val targetHeight =
                (intrinsicPageSize.height * ratio).roundToInt()

            // A viewport replaces the output size, but the scale still comes from fitSize, so
            // viewport values are pixels of the fully scaled page.
            val (finalWidth, finalHeight) = if (viewport == null) targetWidth to targetHeight
            else viewport.width.roundToInt() to viewport.height.roundToInt()

            val xOffset = if (viewport == null) 0 else viewport.x.roundToInt()
            val yOffset = if (viewport == null) 0 else viewport.y.roundToInt()

            val bitmap = bufferedImageForImageFormat(
                finalWidth,
                finalHeight,
                pdfPageRendererConfig.imageFormat
            ) { graphics2D ->
                // White background
                graphics2D.background = Color.white

                // The negative shift puts the viewport's corner at the origin; for example, with x
                // = 100, page pixel column 100 lands at column 0.
                if (viewport != null) {
                    // Shift so the desired region (xOffset, yOffset) is at (0,0)
                    graphics2D.translate(-xOffset, -yOffset)
                }
                // Render the page with these transforms applied
                val page = pdfDocument.pageTree.getPage(pageIndex)
                // Called before paint so the page content is loaded for drawing.
                page.init()

                // The fit ratio is the zoom, and the crop box matches the one used for the size
                // calculation above.
                page.paint(
                    graphics2D,
                    1, // rendering hint type
                    Page.BOUNDARY_CROPBOX,
                    normalizeRotation(-userPageRotation.rotationAngle),
                    ratio.toFloat()
                )
            }
            bitmap
        }
    }

    override suspend fun dispose() {
        // Releases the document; calls on this renderer after this point are not expected to work.
        pdfDocument.dispose()
    }

}
