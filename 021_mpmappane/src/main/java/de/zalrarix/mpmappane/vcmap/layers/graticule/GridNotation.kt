package de.zalrarix.mpmappane.vcmap.layers.graticule

/** How the grid formats its coordinates. */
enum class GridNotation(val label: String) {
    /**
     * Notation also feeds gridDeltasFor, so switching it can change grid steps.
     */
    DECIMAL("Decimal degrees"), DMS("Degrees, minutes, seconds")
}
