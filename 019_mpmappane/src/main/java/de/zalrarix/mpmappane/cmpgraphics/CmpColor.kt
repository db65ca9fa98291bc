/*
 * Wraps a Compose Color as a VCColor and packs it to ARGB each time argb is read.
 */
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import de.zalrarix.mpmappane.vcgraphics.VCColor

internal class CmpColor(val nativeColor: Color) : VCColor {

    override val argb: Int get() = nativeColor.toArgb()

}
