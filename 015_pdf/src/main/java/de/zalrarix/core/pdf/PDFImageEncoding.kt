/*
 * Converts between AWT images and the encoded or raw forms that the PDF image types hand out. It
 * creates a paint target suited to each format, encodes images to PNG or JPEG bytes, and copies
 * pixels into a caller's byte array in whatever channel order the caller asks for.
 */
package de.zalrarix.core.pdf

import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Creates a width x height image suited to [imageFormat] (with alpha for PNG, without for JPEG)
 * and lets [draw] paint it.
 */
fun bufferedImageForImageFormat(
    width: Int,
    height: Int,
    imageFormat: PDFImageFormat,
    draw: (Graphics2D) -> Unit
): BufferedImage {
    val type = when (imageFormat) {
        PDFImageFormat.PNG -> BufferedImage.TYPE_INT_ARGB
        PDFImageFormat.JPEG -> BufferedImage.TYPE_INT_RGB
    }
    val image = BufferedImage(width, height, type)
    val graphics2D = image.createGraphics()
    try {
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        draw(graphics2D)
    } finally {
        // The graphics context is released even when draw throws.
        graphics2D.dispose()
    }
    return image
}

/**
 * Encodes this image as [imageFormat]; [imageQuality] (0.0..1.0) applies to JPEG.
 */
fun BufferedImage.toEncodedBytes(imageFormat: PDFImageFormat, imageQuality: Double): ByteArray =
    ByteArrayOutputStream().use { out ->
        when (imageFormat) {
            PDFImageFormat.PNG -> ImageIO.write(this, "png", out)
            PDFImageFormat.JPEG -> {
                // JPEG carries no alpha, so any other image type is first drawn onto a white
                // background, and transparent pixels end up white.
                val rgb = if (type == BufferedImage.TYPE_INT_RGB) this
                else BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).also {
                    val g = it.createGraphics()
                    g.drawImage(this, 0, 0, java.awt.Color.WHITE, null)
                    g.dispose()
                }
                val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
                ImageIO.createImageOutputStream(out).use { ios ->
                    writer.output = ios
                    val param = writer.defaultWriteParam
                    // The writer accepts the quality setting only once the compression mode is
                    // explicit.
                    param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                    param.compressionQuality = imageQuality.toFloat()
                    writer.write(null, IIOImage(rgb, null, null), param)
                }
                writer.dispose()
            }
        }
        // The image output stream is closed by this point, so the JPEG bytes have reached out.
        out.toByteArray()
    }

/**
 * Writes the pixels of [pdfImage] into [pixelColors] (see [PDFImage.getRawPixelColors]);
 * null if the buffer's size does not match the image.
 */
internal fun rawPixelColorsFor(
    alphaOffset: Int?,
    redOffset: Int,
    greenOffset: Int,
    blueOffset: Int,
    pdfImage: PDFImageBufferedImageImpl,
    pixelColors: ByteArray
): ByteArray? {
    val image = pdfImage.bufferedImage
    val stride = if (alphaOffset != null) 4 else 3
    // A buffer of the wrong size gives null and nothing is written; a 2 x 1 image needs 6 bytes,
    // or 8 with alpha.
    if (pixelColors.size != stride * image.width * image.height) return null
    // getRGB yields one ARGB int per pixel, row by row, with alpha 0xFF for images that have no
    // alpha.
    val argbPixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    var index = 0
    for (argb in argbPixels) {
        // toByte keeps the low 8 bits, so 0x80FF4010 gives red 0xFF, green 0x40, blue 0x10 and
        // alpha 0x80. The offsets are positions within one pixel's stride, for example 2, 1, 0 and
        // 3 for BGRA.
        pixelColors[index + redOffset] = (argb shr 16).toByte()
        pixelColors[index + greenOffset] = (argb shr 8).toByte()
        pixelColors[index + blueOffset] = argb.toByte()
        if (alphaOffset != null) pixelColors[index + alphaOffset] = (argb ushr 24).toByte()
        index += stride
    }
    return pixelColors
}
