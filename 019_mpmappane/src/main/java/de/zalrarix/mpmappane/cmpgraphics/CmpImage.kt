/*
 * Wraps a Compose ImageBitmap as a VCImage and reads width and height straight from it.
 */
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.ImageBitmap
import de.zalrarix.mpmappane.vcgraphics.VCImage

internal class CmpImage(
    val nativeImage: ImageBitmap
) : VCImage {
    override val width: Int get() = nativeImage.width
    override val height: Int get() = nativeImage.height
    /**
     * Each read allocates a new width*height array and copies every pixel into it, so repeated
     * reads cost a full copy.
     */
    override val buffer: IntArray
        get() = IntArray(size = width * height).also {
            nativeImage.readPixels(buffer = it)
        }
}
