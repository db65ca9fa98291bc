package de.zalrarix.mpmappane.vcmap.layers.graticule

/** A point on the pane, in display pixels. */
data class PanePoint(val x: Double, val y: Double)
