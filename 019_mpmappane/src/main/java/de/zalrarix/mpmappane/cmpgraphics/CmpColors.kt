/*
 * Supplies a fixed palette of named colors. Each color is built once per CmpColors instance from a
 * Long holding 0xAARRGGBB, through the CmpColor factory.
 */
package de.zalrarix.mpmappane.cmpgraphics

import de.zalrarix.mpmappane.vcgraphics.VCColors

internal class CmpColors : VCColors {
    override val Black = CmpColor(0xFF000000)
    override val DarkGray = CmpColor(0xFF444444)
    override val Gray = CmpColor(0xFF888888)
    override val LightGray = CmpColor(0xFFCCCCCC)
    override val White = CmpColor(0xFFFFFFFF)
    override val Red = CmpColor(0xFFFF0000)
    override val Green = CmpColor(0xFF00FF00)
    override val Blue = CmpColor(0xFF0000FF)
    override val Yellow = CmpColor(0xFFFFFF00)
    override val Cyan = CmpColor(0xFF00FFFF)
    override val Magenta = CmpColor(0xFFFF00FF)
    /**
     * The alpha byte is zero, so this color is fully transparent whatever the color bits are.
     */
    override val Transparent = CmpColor(0x00000000L)
}
