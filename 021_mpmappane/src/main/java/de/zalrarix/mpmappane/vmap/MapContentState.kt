package de.zalrarix.mpmappane.vmap

/**
 * The layers of a pane, in drawing order (first drawn first), and a counter that a redraw request
 * bumps so that an otherwise equal state still differs.
 */
data class MapContentState(
    val layers: Map<String, VMapLayer> = linkedMapOf(),
    val redrawRequestCounter: Long = 0
)
