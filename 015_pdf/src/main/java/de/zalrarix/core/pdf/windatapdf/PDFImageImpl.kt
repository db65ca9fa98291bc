package de.zalrarix.core.pdf.windatapdf

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import de.zalrarix.core.pdf.PDFImage
import de.zalrarix.core.pdf.PDFImageConfig
import de.zalrarix.core.pdf.PDFImageFormat

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

import org.jetbrains.skia.Image

/**
 * Windows DataPdf (WinRT) backend – [PDFImage] implementation.
 *
 * Native rendering produces a PNG byte array.
 * - [asEncodedImageBytes] passes the PNG through or, for [PDFImageFormat.JPEG], decodes and re-encodes
 *   via `javax.imageio`.
 * - [asImageBitmap] decodes PNG via Skia.
 * - [getRawPixelColors] uses `BufferedImage#getRGB` to convert the PNG to an int-per-pixel ARGB buffer
 *   and scatters channels at the given byte offsets.
 */
class PDFImageImpl(
    override val pdfImageConfig: PDFImageConfig,
    override val width: Int,
    override val height: Int,
    private val pngBytes: ByteArray
) : PDFImage {

    /** Lazily decoded image; populated on first use. */
    private var decodedImage: BufferedImage? = null

    private var disposed = false

    override suspend fun asEncodedImageBytes(): ByteArray {
        checkNotDisposed()
        return when (pdfImageConfig.imageFormat) {
            // The stored array itself is returned, not a copy, so writing to it alters what later
            // calls return.
            PDFImageFormat.PNG -> pngBytes
            PDFImageFormat.JPEG -> encodeAsJpeg()
        }
    }

    suspend fun asImageBitmap(): ImageBitmap {
        checkNotDisposed()
        // Decoded again on every call; this path uses neither Skia caching nor decodedImage.
        return Image.makeFromEncoded(pngBytes).toComposeImageBitmap()
    }

    override suspend fun getRawPixelColors(
        pixelColors: ByteArray,
        redOffset: Int,
        greenOffset: Int,
        blueOffset: Int,
        alphaOffset: Int?
    ): ByteArray {
        checkNotDisposed()
        // The output is tightly packed with no row padding. A 100x50 image needs 20000 bytes with
        // alpha and 15000 bytes without.
        val strideOut = if (alphaOffset != null) 4 else 3
        val pixelCount = width * height
        require(pixelColors.size == strideOut * pixelCount) {
            "pixelColors buffer size ${pixelColors.size} does not match expected " +
            "${strideOut * pixelCount} bytes (${width}x$height pixels, $strideOut bytes/pixel)."
        }

        // Decoded once and cached; encodeAsJpeg shares this cache. dispose clears it, and any
        // later call fails in checkNotDisposed before it could decode again.
        val image = decodedImage ?: decodePng().also { decodedImage = it }

        // BufferedImage.getRGB returns ints in [A, R, G, B] byte order (bits 31..0)
        val argbPixels = image.getRGB(0, 0, width, height, null, 0, width)

        var outIdx = 0
        for (argb in argbPixels) {
            // BufferedImage INT_ARGB: bits 31-24 = A, 23-16 = R, 15-8 = G, 7-0 = B
            val a = (argb ushr 24) and 0xFF
            // Worked example: argb 0x80FF4020 gives a=128, r=255, g=64, b=32. The byte stored for
            // 255 is -1.
            val r = (argb ushr 16) and 0xFF
            val g = (argb ushr  8) and 0xFF
            val b =  argb          and 0xFF

            // Store as unsigned bytes (toByte() wraps values > 127 to negative – intentional)
            pixelColors[outIdx + redOffset]   = r.toByte()
            pixelColors[outIdx + greenOffset] = g.toByte()
            pixelColors[outIdx + blueOffset]  = b.toByte()
            if (alphaOffset != null) pixelColors[outIdx + alphaOffset] = a.toByte()

            outIdx += strideOut
        }

        return pixelColors
    }

    override suspend fun dispose() {
        // Safe to call repeatedly. pngBytes is kept, but every public method now throws.
        disposed = true
        decodedImage = null
    }

    // -------------------------------------------------------------------------

    private fun checkNotDisposed() {
        check(!disposed) { "PDFImageImpl has already been disposed." }
    }

    /** Decodes [pngBytes] via ImageIO into a [BufferedImage] with type [BufferedImage.TYPE_INT_ARGB]. */
    private fun decodePng(): BufferedImage {
        val raw = ImageIO.read(ByteArrayInputStream(pngBytes))
            ?: error("javax.imageio could not decode the PNG data (image size reported as ${width}x${height} pixels).")
        // An image that is already INT_ARGB is returned as is, without a copy.
        if (raw.type == BufferedImage.TYPE_INT_ARGB) return raw
        // Re-draw into a canonical ARGB buffer so getRGB always returns [A, R, G, B] ints
        val normalised = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g2 = normalised.createGraphics()
        g2.drawImage(raw, 0, 0, null)
        g2.dispose()
        return normalised
    }

    /**
     * Re-encodes the stored PNG as JPEG using the quality from [pdfImageConfig].
     * JPEG has no alpha channel – transparent areas are composited onto white.
     */
    private fun encodeAsJpeg(): ByteArray {
        val source = decodedImage ?: decodePng().also { decodedImage = it }

        // Composite onto white to eliminate transparency before JPEG encoding
        val rgb = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g2 = rgb.createGraphics()
        g2.color = Color.WHITE
        g2.fillRect(0, 0, width, height)
        g2.drawImage(source, 0, 0, null)
        g2.dispose()

        val writers = ImageIO.getImageWritersByFormatName("jpeg")
        check(writers.hasNext()) { "No JPEG ImageWriter found — this should not happen on a standard JDK installation." }
        val writer = writers.next()

        // The inner use closes the image stream and flushes it into baos before toByteArray.
        // Reading earlier could return truncated JPEG data.
        return ByteArrayOutputStream().use { baos ->
            ImageIO.createImageOutputStream(baos).use { ios ->
                writer.output = ios
                val param = writer.defaultWriteParam
                // Quality is only honoured in MODE_EXPLICIT. The next line needs imageQuality in
                // 0.0..1.0, or ImageWriteParam throws.
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                param.compressionQuality = pdfImageConfig.imageQuality.toFloat()
                writer.write(null, IIOImage(rgb, null, null), param)
            }
            writer.dispose()
            baos.toByteArray()
        }
    }
}
