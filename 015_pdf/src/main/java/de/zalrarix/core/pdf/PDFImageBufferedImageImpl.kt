package de.zalrarix.core.pdf

import androidx.compose.ui.graphics.ImageBitmap
import de.zalrarix.compose.images.internal.toComposeImageBitmap
import java.awt.image.BufferedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The JVM specific implementation for [PDFImage] wrapping an underlying [BufferedImage] object
 * wrapping rendered PDF page content.
 */
internal class PDFImageBufferedImageImpl(
    internal val bufferedImage: BufferedImage,
    pdfPageRendererConfig: PDFPageRendererConfig
) : PDFImageJVM {

    /**
     * The renderer config also serves as the image config, so its format and quality drive
     * asEncodedImageBytes.
     */
    override val pdfImageConfig: PDFImageConfig = pdfPageRendererConfig

    override val width: Int = bufferedImage.width
    override val height: Int = bufferedImage.height

    /**
     * Returns the wrapped instance itself, so pixel changes made through it show up in later
     * encodings and bitmaps.
     */
    override suspend fun asBufferedImage(): BufferedImage = bufferedImage

    override suspend fun getRawPixelColors(
        pixelColors: ByteArray,
        redOffset: Int,
        greenOffset: Int,
        blueOffset: Int,
        alphaOffset: Int?
    ): ByteArray? = withContext(Dispatchers.Default) {
        // The alpha offset goes first here, unlike this method's parameter order; keep it matching
        // rawPixelColorsFor.
        rawPixelColorsFor(
            alphaOffset,
            redOffset,
            greenOffset,
            blueOffset,
            this@PDFImageBufferedImageImpl,
            pixelColors
        )
    }

    /**
     * Returns the encoded bytes of the final image in the format and quality given
     * by [pdfImageConfig].
     */
    override suspend fun asEncodedImageBytes(): ByteArray =
        withContext(Dispatchers.Default) {
            val bufferedImage = asBufferedImage()
            // Encoding happens on Dispatchers.Default, off the caller's thread.
            bufferedImage.toEncodedBytes(pdfImageConfig.imageFormat, pdfImageConfig.imageQuality)
        }

    /**
     * Returns an [ImageBitmap] presenting the rendered PDF page content.
     */
    suspend fun asImageBitmap(): ImageBitmap = withContext(Dispatchers.Default) { toComposeImageBitmap(bufferedImage) }

    /**
     * Does nothing; the wrapped image is not released here.
     */
    override suspend fun dispose() {

    }
}
