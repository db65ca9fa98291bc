/*
 * Font settings for measuring and drawing text; only size lacks a default.
 */
package de.zalrarix.mpmappane.vcgraphics

data class VCTextStyle(
    val size: Double,
    val weight: VCFontWeight = VCFontWeight.Normal,
    val italic: Boolean = false,
    val family: String? = null
)
