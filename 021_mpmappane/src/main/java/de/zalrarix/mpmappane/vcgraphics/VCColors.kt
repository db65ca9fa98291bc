/*
 * Fixed named colors that each backend supplies, so drawing code can use them without building
 * colors from ARGB values.
 */
package de.zalrarix.mpmappane.vcgraphics

/**
 * The named colors of a graphics backend.
 */
interface VCColors {
    val Black: VCColor
    val DarkGray: VCColor
    val Gray: VCColor
    val LightGray: VCColor
    val White: VCColor
    val Red: VCColor
    val Green: VCColor
    val Blue: VCColor
    val Yellow: VCColor
    val Cyan: VCColor
    val Magenta: VCColor
    val Transparent: VCColor
}
