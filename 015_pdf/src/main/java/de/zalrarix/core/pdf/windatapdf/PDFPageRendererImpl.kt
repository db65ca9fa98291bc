/*
 * Wraps a native document handle and serves page count, page size and rendering through
 * WinDataPdfJni calls; rendered pages come back as PNG bytes wrapped in PDFImageImpl. Every public
 * member except dispose checks disposal first, and page-indexed calls then check the index against
 * the live page count. dispose closes the handle once.
 */
package de.zalrarix.core.pdf.windatapdf

import de.zalrarix.core.pdf.PDFImage
import de.zalrarix.core.pdf.PDFImageConfig
import de.zalrarix.core.pdf.PDFPageRendererConfig
import de.zalrarix.core.pdf.PDFPageRendererCore
import de.zalrarix.core.pdf.PDFPageRotation
import de.zalrarix.core.pdf.PDFSize
import de.zalrarix.core.pdf.PDFViewport

/**
 * Windows DataPdf (WinRT) backend – [PDFPageRendererCore] implementation.
 *
 * Rendering is performed by the "Windows.Data.Pdf" API, accessed through a JNI layer.
 *
 * **Pixel format:** The native layer produces PNG bytes, not a raw pixel buffer.
 * [renderToImage] passes the returned PNG bytes directly to [PDFImageImpl].
 */
class PDFPageRendererImpl(
    private val docHandle: Long,
    private val config: PDFPageRendererConfig
) : PDFPageRendererCore() {

    private var disposed = false

    /**
     * Asked from the native layer on every read, with no caching; requirePageIndex relies on it.
     */
    override val numberOfPages: Int get() { checkNotDisposed(); return WinDataPdfJni.nativeGetPageCount(docHandle) }

    override suspend fun intrinsicPageSize(pageIndex: Int, userPageRotation: PDFPageRotation): PDFSize {
        checkNotDisposed()
        requirePageIndex(pageIndex)
        val wh = WinDataPdfJni.nativeGetIntrinsicPageSize(docHandle, pageIndex, userPageRotation.rotationAngle)
        // The native call returns an array holding width at index 0 and height at index 1.
        return PDFSize(wh[0], wh[1])
    }

    override suspend fun renderToImage(
        pageIndex: Int,
        fitSize: PDFSize,
        userPageRotation: PDFPageRotation,
        viewport: PDFViewport?
    ): PDFImage {
        checkNotDisposed()
        requirePageIndex(pageIndex)

        val fitted = fittedPageSize(pageIndex, fitSize, userPageRotation)

        val imageWidth: Int
        val imageHeight: Int
        val vpX: Double; val vpY: Double
        val vpW: Double; val vpH: Double

        // With a viewport, the image size is the viewport size truncated to Int and raised to at
        // least 1 (width 0.6 gives 1 pixel, 199.9 gives 199), while the unrounded viewport
        // rectangle goes to the native call.
        if (viewport != null) {
            imageWidth  = viewport.width.toInt().coerceAtLeast(1)
            imageHeight = viewport.height.toInt().coerceAtLeast(1)
            vpX = viewport.x; vpY = viewport.y
            vpW = viewport.width; vpH = viewport.height
        } else {
            // Without a viewport, the whole fitted page is rendered from the origin.
            imageWidth  = fitted.width.toInt().coerceAtLeast(1)
            imageHeight = fitted.height.toInt().coerceAtLeast(1)
            vpX = 0.0; vpY = 0.0
            vpW = fitted.width; vpH = fitted.height
        }

        val pngBytes = WinDataPdfJni.nativeRenderPage(
            docHandle, pageIndex, userPageRotation.rotationAngle,
            imageWidth, imageHeight, vpX, vpY, vpW, vpH,
            0xFF, 0xFF, 0xFF          // white background (R, G, B)
        )

        // config must also implement PDFImageConfig, or this cast throws ClassCastException.
        return PDFImageImpl(
            pdfImageConfig = config as PDFImageConfig,
            width          = imageWidth,
            height         = imageHeight,
            pngBytes       = pngBytes
        )
    }

    override suspend fun dispose() {
        // A repeated dispose does nothing, so the native close runs only once per handle.
        if (!disposed) {
            disposed = true
            WinDataPdfJni.nativeCloseDocument(docHandle)
        }
    }

    // -------------------------------------------------------------------------

    private fun checkNotDisposed() {
        check(!disposed) { "PDFPageRendererImpl has already been disposed." }
    }

    private fun requirePageIndex(pageIndex: Int) {
        // For a document with no pages, max is -1, so every index fails the range check.
        val max = numberOfPages - 1
        require(pageIndex in 0..max) { "Page index $pageIndex is out of range [0, $max]." }
    }
}
