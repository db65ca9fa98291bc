package de.zalrarix.mpmappane.vcmap.layers.graticule

/**
 * A generated graticule — a set of longitude and latitude lines at one
 * [deltas][GridDeltas] step, split into major and minor lines.
 */
data class Graticule(
    val deltas: GridDeltas,
    val majorLines: List<GraticuleLine>,
    val minorLines: List<GraticuleLine>,
)
