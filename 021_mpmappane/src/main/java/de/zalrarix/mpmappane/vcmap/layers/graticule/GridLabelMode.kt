package de.zalrarix.mpmappane.vcmap.layers.graticule

/** Where the coordinate labels are drawn: at the viewport edges, or just beside each rule. */
enum class GridLabelMode { ALONG_BORDER, ALONG_LINE }
