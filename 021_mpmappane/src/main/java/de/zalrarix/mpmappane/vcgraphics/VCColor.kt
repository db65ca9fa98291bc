/*
 * A backend color, read as one packed ARGB integer.
 */
package de.zalrarix.mpmappane.vcgraphics

interface VCColor {
    /**
     * Packed 0xAARRGGBB.
     */
    val argb: Int
}
