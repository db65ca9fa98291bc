/*
 * Pairs a coordinate list with its kind and measures the great-circle distance between the first
 * and last points. A distance of at most 0.05 km counts as closed. polygonOrNull removes
 * consecutive duplicate points and a repeated closing point, then tries to build a
 * PolygonSelection, and returns null if that throws.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoCoordinate
import de.valvilor.maptools.converter.core.PolygonSelection
import de.valvilor.maptools.converter.core.greatCircleKilometers

data class ReferenceSegment(
    val points: List<GeoCoordinate>,
    val kind: ReferenceSegmentKind,
) {
    val closingDistanceKilometers: Double =
        if (points.size >= 2) {
            greatCircleKilometers(
                points.first().latitude,
                points.first().longitude,
                points.last().latitude,
                points.last().longitude,
            )
        } else {
            // Infinity for fewer than two points makes isClosed false.
            Double.POSITIVE_INFINITY
        }

    val isClosed: Boolean
        get() = closingDistanceKilometers <= 0.05

    fun polygonOrNull(): PolygonSelection? {
        val distinct = points
            .fold(mutableListOf<GeoCoordinate>()) { result, point ->
                if (result.lastOrNull() != point) result += point
                result
            }
        // For example, A,A,B,C,A first collapses to A,B,C,A, and then the final A is dropped,
        // leaving A,B,C.
        val polygonPoints =
            if (distinct.size > 1 && distinct.first() == distinct.last()) distinct.dropLast(1) else distinct
        return runCatching { PolygonSelection(polygonPoints) }.getOrNull()
    }
}
