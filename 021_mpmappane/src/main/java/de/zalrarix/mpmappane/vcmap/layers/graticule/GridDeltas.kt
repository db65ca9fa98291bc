package de.zalrarix.mpmappane.vcmap.layers.graticule

/** The two grid steps the rule uses for the current [GeoBounds] and [GridNotation]. */
data class GridDeltas(val major: Double, val minor: Double)
