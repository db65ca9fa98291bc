package de.zalrarix.mpmappane.vcmap.layers.graticule

/**
 * The render-ready state of the grid for one frame: the [graticule] to paint, the [coverage] bounds
 * it was ruled over (so a later frame can tell whether the visible window still sits inside what has
 * already been generated), the [ruledZoom] the grid was last ruled at ([hasZoomedAwayFrom] reads it
 * to detect that the map has since zoomed on), and the [withheld] flag set while zooming away with
 * the camera in motion.
 */
internal data class RuledGrid(
    val graticule: Graticule? = null,
    val coverage: GeoBounds? = null,
    val ruledZoom: Double? = null,
    val withheld: Boolean = false,
)
