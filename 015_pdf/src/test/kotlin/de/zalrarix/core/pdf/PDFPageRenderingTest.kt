/*
 * Runs one shared check sequence against both renderer factories: ICEpdf, and the native
 * WinDataPdf library loaded from the path in the system property windatapdf.library. renderWith
 * feeds the two-page PDF from testPdfBytes through factory.create, then checks page count, page
 * sizes, where the red half lands under each rotation and under a shifted viewport, and the PNG
 * and JPEG encodings, before disposing both renderers.
 */
package de.zalrarix.core.pdf

import de.zalrarix.core.pdf.icepdf.PDFPageRendererFactoryICEPdfImpl
import de.zalrarix.core.pdf.windatapdf.PDFImageImpl
import de.zalrarix.core.pdf.windatapdf.PDFPageRendererFactoryWinDataPdfImpl
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class PDFPageRenderingTest {

    @Test
    fun icePdfRendersPages() = renderWith(PDFPageRendererFactoryICEPdfImpl())

    @Test
    fun winDataPdfRendersPages() =
        renderWith(PDFPageRendererFactoryWinDataPdfImpl(Path.of(System.getProperty("windatapdf.library"))))

    /**
     * runBlocking is needed because rgbAt calls the suspend function getRawPixelColors.
     */
    private fun renderWith(factory: PDFPageRendererFactory) = runBlocking {
        // Text that is no PDF must make create throw IllegalArgumentException rather than return
        // null.
        assertFailsWith<IllegalArgumentException> {
            factory.create("no PDF at all".encodeToByteArray(), PDFPageRendererConfig())
        }
        val renderer = factory.create(testPdfBytes(), PDFPageRendererConfig())!!
        assertEquals(2, renderer.numberOfPages)
        // Page 0 has a MediaBox of 200 x 100 pt; turning it 90 degrees swaps the sides to 100 x
        // 200, while page 1 is already 100 x 200 without any rotation.
        assertEquals(PDFSize(200.0, 100.0), renderer.intrinsicPageSize(0))
        assertEquals(PDFSize(100.0, 200.0), renderer.intrinsicPageSize(0, PDFPageRotation.CLOCKWISE_90))
        assertEquals(PDFSize(100.0, 200.0), renderer.intrinsicPageSize(1))

        // The red left half of the page turns clockwise: left, top, right, bottom.
        val fit = PDFSize(100.0, 100.0)
        // Each list holds the image size, a pixel that must be red and one that must be white;
        // fitting 200 x 100 pt into 100 x 100 gives 100 x 50 px, or 50 x 100 px once turned by 90
        // or 270 degrees.
        val redAt = mapOf(
            PDFPageRotation.NONE to listOf(100 to 50, 10 to 25, 90 to 25),
            PDFPageRotation.CLOCKWISE_90 to listOf(50 to 100, 25 to 10, 25 to 90),
            PDFPageRotation.CLOCKWISE_180 to listOf(100 to 50, 90 to 25, 10 to 25),
            PDFPageRotation.CLOCKWISE_270 to listOf(50 to 100, 25 to 90, 25 to 10),
        )
        for ((rotation, expected) in redAt) {
            // Destructuring takes the first three list elements through componentN.
            val (size, red, white) = expected
            val image = renderer.renderToImage(0, fit, rotation)
            assertEquals(size, image.width to image.height, "$rotation")
            assertEquals(0xFF0000, rgbAt(image, red.first, red.second), "$rotation")
            assertEquals(0xFFFFFF, rgbAt(image, white.first, white.second), "$rotation")
        }

        // The viewport shifts the fitted page (100 x 50 px) by 25 px to the left.
        val shifted = renderer.renderToImage(0, fit, PDFPageRotation.NONE, PDFViewport(25.0, 0.0, 100.0, 100.0))
        // The image keeps the full 100 x 100 size; the red edge moves from x = 50 to x = 25, so x
        // = 20 stays red and x = 30 turns white.
        assertEquals(100 to 100, shifted.width to shifted.height)
        assertEquals(0xFF0000, rgbAt(shifted, 20, 10))
        assertEquals(0xFFFFFF, rgbAt(shifted, 30, 10))

        val png = renderer.renderToImage(0, fit)
        // A PNG starts with byte 0x89 followed by the letters PNG, so bytes 1 to 3 (end index 4
        // exclusive) must decode to "PNG".
        assertTrue(png.asEncodedImageBytes().copyOfRange(1, 4).decodeToString() == "PNG")
        val bitmap = if (png is PDFImageImpl) png.asImageBitmap() else png.asImageBitmap()
        // Without rotation the bitmap has the fitted page size of 100 x 50 px.
        assertEquals(100 to 50, bitmap.width to bitmap.height)
        val jpeg = factory.create(testPdfBytes(), PDFPageRendererConfig(PDFImageFormat.JPEG, 0.8))!!
        val jpegBytes = jpeg.renderToImage(0, fit).asEncodedImageBytes()
        // A JPEG starts with the marker bytes FF D8; and 0xFF turns the signed bytes into 0..255
        // before comparing.
        assertEquals(listOf(0xFF, 0xD8), jpegBytes.take(2).map { it.toInt() and 0xFF })
        jpeg.dispose()
        renderer.dispose()
    }

    /**
     * Reads three bytes per pixel, taken as red, green and blue, and packs one pixel into
     * 0xRRGGBB; for example red bytes FF, 00, 00 give 0xFF0000.
     */
    private suspend fun rgbAt(image: PDFImage, x: Int, y: Int): Int {
        val rgb = image.getRawPixelColors(ByteArray(image.width * image.height * 3), 0, 1, 2)!!
        // Pixels are stored row by row, so pixel (x, y) starts at byte (y * width + x) * 3.
        val i = (y * image.width + x) * 3
        return (rgb[i].toInt() and 0xFF shl 16) or (rgb[i + 1].toInt() and 0xFF shl 8) or (rgb[i + 2].toInt() and 0xFF)
    }
}
