/*
 * Defines a selection region as a simple polygon of distinct vertices, closed by an implicit edge
 * from the last vertex back to the first. Construction rejects degenerate, repeated,
 * antimeridian-spanning and self-intersecting rings. contains first rejects points outside the
 * lazily built vertex bounding box, then runs an even-odd ray cast in plain degrees.
 */
package de.valvilor.maptools.converter.core

import kotlin.math.abs

data class GeoPolygonRegion(val vertices: List<GeoCoordinate>) : GeoSelectionRegion {
    init {
        require(vertices.size >= 3) { "Ein Polygon benötigt mindestens drei Punkte." }
        require(vertices.distinct().size >= 3) { "Ein Polygon benötigt mindestens drei verschiedene Punkte." }
        require(vertices.distinct().size == vertices.size) { "Ein Polygon darf keinen Punkt mehrfach enthalten." }
        require(vertices.first() != vertices.last()) { "Der abschließende Polygonpunkt darf nicht doppelt gespeichert werden." }
        require(vertices.maxOf { it.longitude } - vertices.minOf { it.longitude } <= 180.0) {
            "Polygone über den 180. Längengrad werden nicht unterstützt."
        }
        require(!hasSelfIntersection(vertices)) { "Das Polygon überschneidet sich selbst." }
        require(abs(signedPlanarArea(vertices)) > 1e-12) { "Das Polygon besitzt keine Fläche." }
    }

    override val bounds: GeoBounds by lazy {
        GeoBounds(
            west = vertices.minOf { it.longitude },
            south = vertices.minOf { it.latitude },
            east = vertices.maxOf { it.longitude },
            north = vertices.maxOf { it.latitude },
        )
    }

    override fun contains(latitude: Double, longitude: Double): Boolean {
        if (latitude !in bounds.south..bounds.north || longitude !in bounds.west..bounds.east) {
            return false
        }

        // Ray casting; points lying on an edge count as inside.
        var crossings = false
        // Starting from the last vertex makes the first pair checked the closing edge.
        var previous = vertices.last()
        for (current in vertices) {
            if (pointOnSegment(latitude, longitude, previous, current)) {
                return true
            }
            // Counting an edge only when its endpoints straddle the point's latitude skips
            // horizontal edges, counts a shared vertex once, and keeps the division below nonzero.
            if ((current.latitude > latitude) != (previous.latitude > latitude)) {
                val crossingLongitude =
                    (previous.longitude - current.longitude) * (latitude - current.latitude) /
                        (previous.latitude - current.latitude) + current.longitude
                if (longitude < crossingLongitude) {
                    crossings = !crossings
                }
            }
            previous = current
        }
        return crossings
    }
}
