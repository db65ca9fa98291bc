package de.zalrarix.mpmappane.vcmap.layers.graticule

/** The room a screen-space label is given, between a low and a high pane point. */
data class LabelRoom(val low: PanePoint, val high: PanePoint)
