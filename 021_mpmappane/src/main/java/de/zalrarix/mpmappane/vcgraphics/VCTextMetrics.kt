/*
 * Holds the width, height and baseline that measureText reports for a text.
 */
package de.zalrarix.mpmappane.vcgraphics

data class VCTextMetrics(
    val width: Double,
    val height: Double,
    val baseline: Double
)
