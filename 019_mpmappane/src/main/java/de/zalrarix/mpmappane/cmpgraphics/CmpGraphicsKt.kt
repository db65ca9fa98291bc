/*
 * Builds a CmpColor from a Long holding ARGB bits, such as 0xFF000000.
 */
@file:JvmName("CmpGraphicsKt")

package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.Color

internal fun CmpColor(argb: Long): CmpColor = CmpColor(
    nativeColor = Color(color = argb)
)
