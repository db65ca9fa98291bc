package de.zalrarix.mpmappane.vcmap.layers.graticule

/** The four edges of the viewport, with display labels. */
enum class GridLabelEdge(val label: String) {
    /**
     * Each constant carries its own human-readable label for display.
     */
    TOP("Top"), BOTTOM("Bottom"), LEFT("Left"), RIGHT("Right"),
}
