package de.valvilor.maptools.converter.core.elevation

/**
 * Transformiert zweidimensionale Koordinaten.
 */
fun interface CoordinateTransform2D {
    /**
     * Transformiert eine Koordinate.
     *
     * @param x Longitude oder X-Koordinate.
     * @param y Latitude oder Y-Koordinate.
     */
    fun transform(x: Double, y: Double): Coordinate2D
}
