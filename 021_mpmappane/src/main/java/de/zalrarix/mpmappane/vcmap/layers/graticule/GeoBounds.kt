package de.zalrarix.mpmappane.vcmap.layers.graticule

/**
 * An axis-aligned longitude/latitude rectangle.
 */
data class GeoBounds(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
) {
    val lonSpan: Double get() = east - west
    val latSpan: Double get() = north - south

    /**
     * Edges are inclusive, so a bounds contains itself.
     */
    fun contains(other: GeoBounds): Boolean =
        other.west >= west && other.east <= east && other.south >= south && other.north <= north

    /**
     * A bounds inflated by [fraction] of its span on every edge.
     */
    fun inflatedBy(fraction: Double): GeoBounds {
        // Fraction 0.1 on west 10, east 20 gives dLon 1, so the result spans 9 to 21.
        val dLon = lonSpan * fraction
        val dLat = latSpan * fraction
        return GeoBounds(west - dLon, south - dLat, east + dLon, north + dLat)
    }
}
