package de.zalrarix.mpmappane.vcgraphics

interface VCImage {
    val width: Int
    val height: Int

    /**
     * The pixels as packed 0xAARRGGBB, row by row.
     */
    val buffer: IntArray
}
