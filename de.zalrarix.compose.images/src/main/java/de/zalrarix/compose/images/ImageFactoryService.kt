package de.zalrarix.compose.images

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Creates Compose [ImageBitmap]s from encoded image data (PNG, JPEG, ...) or from raw ARGB pixels.
 */
interface ImageFactoryService {
    fun imageBitmapFromBytes(encodedImageData: ByteArray): ImageBitmap

    /**
     * [rawArgbImageData] holds one packed 0xAARRGGBB value per pixel, row by row.
     */
    fun imageBitmapFromArgb(rawArgbImageData: IntArray, imageWidth: Int, imageHeight: Int): ImageBitmap
}
