/*
 * Adapts a backend image for tile post-processing. Pixels are read from the image's buffer, and
 * setting pixels builds a new image through graphics instead of writing into the given one.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage

/**
 * Reads the pixels of a [VCImage] and builds the processed image with [graphics].
 */
class VCTileImageCodec(val image: VCImage, val graphics: VCGraphics) : TileImageCodec<VCImage> {

    /**
     * Stays null until setArgbPixels is called, so processedImage separates a processor that
     * changed nothing from one that did.
     */
    private var processed: VCImage? = null

    override val width: Int get() = image.width
    override val height: Int get() = image.height

    override fun getArgbPixels(): IntArray = image.buffer

    override fun setArgbPixels(argbPixels: IntArray) {
        processed = graphics.imageFromArgb(argbPixels, width, height)
    }

    override fun processedImage(): VCImage? = processed
}
