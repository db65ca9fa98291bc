package de.zalrarix.compose.images.internal

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import de.zalrarix.compose.images.ImageFactoryService
import java.awt.image.BufferedImage
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * The Skia backed [ImageFactoryService] of the JVM.
 */
class ImageFactoryServiceImpl : ImageFactoryService {

    override fun imageBitmapFromBytes(encodedImageData: ByteArray): ImageBitmap =
        Image.makeFromEncoded(encodedImageData).toComposeImageBitmap()

    override fun imageBitmapFromArgb(rawArgbImageData: IntArray, imageWidth: Int, imageHeight: Int): ImageBitmap {
        require(rawArgbImageData.size == imageWidth * imageHeight)
        // Each pixel is written as the bytes B, G, R, A, the memory order of Skia's BGRA_8888.
        val bytes = ByteArray(rawArgbImageData.size * 4)
        rawArgbImageData.forEachIndexed { i, argb ->
            bytes[i * 4] = argb.toByte()
            bytes[i * 4 + 1] = (argb shr 8).toByte()
            bytes[i * 4 + 2] = (argb shr 16).toByte()
            bytes[i * 4 + 3] = (argb ushr 24).toByte()
        }
        return Image.makeRaster(ImageInfo(imageWidth, imageHeight, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL), bytes, imageWidth * 4)
            .toComposeImageBitmap()
    }
}

/**
 * Returns a Compose [ImageBitmap] holding the pixels of [bufferedImage].
 */
fun toComposeImageBitmap(bufferedImage: BufferedImage): ImageBitmap = bufferedImage.toComposeImageBitmap()
