package de.zalrarix.core.pdf

import java.awt.image.BufferedImage

/**
 * The output format of rendered PDF page images.
 */
enum class PDFImageFormat { PNG, JPEG }

/**
 * How a rendered image is encoded: its format and, for JPEG, its quality in 0.0..1.0.
 */
interface PDFImageConfig {
    val imageFormat: PDFImageFormat
    val imageQuality: Double
}

/**
 * A rendered PDF page image. Must be released by calling [dispose] once no longer needed.
 */
interface PDFImage {
    val pdfImageConfig: PDFImageConfig
    val width: Int
    val height: Int

    /** The image encoded in the format and quality of [pdfImageConfig]. */
    suspend fun asEncodedImageBytes(): ByteArray

    /**
     * Writes the colour channels of each pixel, row by row, into [pixelColors] at the given byte
     * offsets within each pixel (3 bytes per pixel, or 4 with an [alphaOffset]) and returns it.
     */
    suspend fun getRawPixelColors(
        pixelColors: ByteArray,
        redOffset: Int,
        greenOffset: Int,
        blueOffset: Int,
        alphaOffset: Int? = null
    ): ByteArray?

    suspend fun dispose()
}

/**
 * A [PDFImage] backed by a [BufferedImage] on the JVM.
 */
interface PDFImageJVM : PDFImage {
    suspend fun asBufferedImage(): BufferedImage
}
