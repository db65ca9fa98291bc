package de.zalrarix.mpmappane.vcmap.layers.graticule

/** Which family of grid lines a line belongs to: meridians or parallels. */
enum class GridAxis { MERIDIAN, PARALLEL }
