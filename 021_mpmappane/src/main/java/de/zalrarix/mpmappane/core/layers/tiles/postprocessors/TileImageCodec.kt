package de.zalrarix.mpmappane.core.layers.tiles.postprocessors

/**
 * Gives a [TileImagePostProcessor] the pixels of one tile image of type [I] and takes back the
 * processed ones.
 */
interface TileImageCodec<I> {
    val width: Int
    val height: Int

    /** The pixels as packed 0xAARRGGBB, row by row. */
    fun getArgbPixels(): IntArray

    /** Replaces the pixels; [argbPixels] holds width * height values. */
    fun setArgbPixels(argbPixels: IntArray)

    /** The image with the pixels last set, or null when none were set. */
    fun processedImage(): I?
}
