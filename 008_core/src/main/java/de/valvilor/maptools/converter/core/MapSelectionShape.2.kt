/*
 * Answers, for each kind of geographic selection region, which longitude or latitude spans it
 * covers along one scan line, and supplies planar polygon checks for signed area,
 * self-intersection and point-on-segment. Rectangles answer from their bounds. Circles use
 * spherical trigonometry or a planar estimate, clipped to their bounds. Polygons use an even-odd
 * scan of edge crossings. All polygon math treats longitude as x and latitude as y in plain
 * degrees. The collection extensions at the end turn shapes into regions and merge their
 * normalized envelopes into one box.
 */
package de.valvilor.maptools.converter.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Dividing a distance in kilometers by this radius gives the matching central angle in radians.
 */
const val EARTH_MEAN_RADIUS_KM: Double = 6_371.0088

/**
 * Used only in the circle case, as the threshold below which the cosine product counts as zero.
 */
private const val MIN_POLYGON_AREA_DEGREES: Double = 1e-12
/**
 * Tolerance for collinearity in cross products (squared degrees) and slack on segment bounding
 * boxes (degrees).
 */
private const val SEGMENT_EPSILON: Double = 1e-10

/**
 * Returns the longitude spans the region covers at this latitude. The list is empty when the
 * latitude misses the region.
 */
fun GeoSelectionRegion.longitudeIntervalsAt(
    latitude: Double,
): List<ClosedFloatingPointRange<Double>> =
    when (this) {
        is GeoRectangleRegion -> {
            if (latitude in bounds.south..bounds.north) listOf(bounds.west..bounds.east)
            else emptyList()
        }

        is GeoCircleRegion -> {
            if (latitude !in bounds.south..bounds.north) {
                emptyList()
            } else {
                val centerLatitudeRadians = centerLatitude * PI / 180.0
                val latitudeRadians = latitude * PI / 180.0
                // Example: 111.19 km / 6371.0088 ≈ 0.01745 rad, about 1°.
                val angularRadiusRadians = radiusKilometers / EARTH_MEAN_RADIUS_KM
                val denominator = cos(centerLatitudeRadians) * cos(latitudeRadians)
                // Near the poles the longitude span is undefined; fall back to the full bounds.
                if (abs(denominator) < MIN_POLYGON_AREA_DEGREES) listOf(bounds.west..bounds.east)
                else {
                    // Spherical law of cosines solved for the longitude offset. A value above 1
                    // means the circle never reaches this latitude. Example: center latitude 0,
                    // scan latitude 0, radius 1° gives cos(1°), so the offset is 1°.
                    val cosine =
                        (
                            cos(angularRadiusRadians) -
                                sin(centerLatitudeRadians) * sin(latitudeRadians)
                            ) / denominator
                    if (cosine > 1.0) emptyList()
                    else {
                        // The clamp turns a value below -1 into an offset of 180°, which the
                        // bounds then clip.
                        val deltaDegrees = acos(cosine.coerceIn(-1.0, 1.0)) * 180.0 / PI
                        listOf(
                            max(bounds.west, centerLongitude - deltaDegrees)..
                                min(bounds.east, centerLongitude + deltaDegrees),
                        )
                    }
                }
            }
        }

        is GeoPolygonRegion -> polygonScanIntersections(vertices, latitude, latitudeAxis = true)
    }

/**
 * Mirror of longitudeIntervalsAt: returns the latitude spans covered at this longitude.
 */
fun GeoSelectionRegion.latitudeIntervalsAt(
    longitude: Double,
): List<ClosedFloatingPointRange<Double>> =
    when (this) {
        is GeoRectangleRegion -> {
            if (longitude in bounds.west..bounds.east) listOf(bounds.south..bounds.north)
            else emptyList()
        }

        is GeoCircleRegion -> {
            if (longitude !in bounds.west..bounds.east) {
                emptyList()
            } else {
                // Distance from the center to the point at the center's latitude and the scan
                // longitude.
                val distance = greatCircleKilometers(
                    centerLatitude,
                    centerLongitude,
                    centerLatitude,
                    longitude,
                )
                if (distance > radiusKilometers) emptyList()
                else {
                    // Planar approximation of the remaining north-south extent at this longitude.
                    val deltaDegrees =
                        sqrt(
                            max(
                                0.0,
                                radiusKilometers * radiusKilometers - distance * distance,
                            ),
                        ) / EARTH_MEAN_RADIUS_KM * 180.0 / PI
                    // Example: radius 200 km and distance 120 km give sqrt(40000 − 14400) = 160
                    // km, which is about 1.439° north and south of the center.
                    listOf(
                        max(bounds.south, centerLatitude - deltaDegrees)..
                            min(bounds.north, centerLatitude + deltaDegrees),
                    )
                }
            }
        }

        is GeoPolygonRegion -> polygonScanIntersections(vertices, longitude, latitudeAxis = false)
    }

// Scan-line crossings of the polygon edges, paired into inside intervals (even-odd rule).
private fun polygonScanIntersections(
    vertices: List<GeoCoordinate>,
    coordinate: Double,
    latitudeAxis: Boolean,
): List<ClosedFloatingPointRange<Double>> {
    val crossings = mutableListOf<Double>()
    // Starts from the last vertex so the closing edge is included; an empty list throws here.
    var previous = vertices.last()
    for (current in vertices) {
        val currentAxis = if (latitudeAxis) current.latitude else current.longitude
        val previousAxis = if (latitudeAxis) previous.latitude else previous.longitude
        // Half-open test: a vertex lying exactly on the scan line counts as below it. This stops a
        // shared vertex from being counted twice and skips edges that run along the line.
        if ((currentAxis > coordinate) != (previousAxis > coordinate)) {
            val currentValue = if (latitudeAxis) current.longitude else current.latitude
            val previousValue = if (latitudeAxis) previous.longitude else previous.latitude
            // Linear interpolation along the edge. Example: an edge from (lat 0, lon 0) to (lat
            // 10, lon 10) scanned at latitude 4 crosses at longitude 4.
            crossings +=
                currentValue +
                (coordinate - currentAxis) *
                (previousValue - currentValue) /
                (previousAxis - currentAxis)
        }
        previous = current
    }
    crossings.sort()
    // Sorted crossings are paired in order as enter and exit points. Zero-length pairs and a
    // leftover odd crossing are dropped.
    return crossings.chunked(2).mapNotNull { pair ->
        if (pair.size == 2 && pair[1] > pair[0]) pair[0]..pair[1] else null
    }
}

/**
 * Shoelace formula with longitude as x. Counter-clockwise order gives a positive result. Example:
 * (0,0), (1,0), (1,1), (0,1) as lon,lat gives 1.
 */
internal fun signedPlanarArea(vertices: List<GeoCoordinate>): Double {
    var sum = 0.0
    var previous = vertices.last()
    for (current in vertices) {
        sum += previous.longitude * current.latitude - current.longitude * previous.latitude
        previous = current
    }
    return sum / 2.0
}

/**
 * Tests every pair of non-adjacent edges, where edge i runs from vertex i to vertex i+1 with
 * wrap-around. A triangle has no such pair, so it always returns false.
 */
internal fun hasSelfIntersection(vertices: List<GeoCoordinate>): Boolean {
    for (first in vertices.indices) {
        val firstStart = vertices[first]
        val firstEnd = vertices[(first + 1) % vertices.size]
        for (second in (first + 1) until vertices.size) {
            // Adjacent edges share a vertex and are not counted as intersecting.
            if (
                second == first + 1 ||
                (first == 0 && second == vertices.lastIndex)
            ) {
                continue
            }
            val secondStart = vertices[second]
            val secondEnd = vertices[(second + 1) % vertices.size]
            if (segmentsIntersect(firstStart, firstEnd, secondStart, secondEnd)) return true
        }
    }
    return false
}

private fun segmentsIntersect(
    firstStart: GeoCoordinate,
    firstEnd: GeoCoordinate,
    secondStart: GeoCoordinate,
    secondEnd: GeoCoordinate,
): Boolean {
    // The sign of each value says which side of one segment an endpoint of the other lies on.
    val firstSecondStart = orientation(firstStart, firstEnd, secondStart)
    val firstSecondEnd = orientation(firstStart, firstEnd, secondEnd)
    val secondFirstStart = orientation(secondStart, secondEnd, firstStart)
    val secondFirstEnd = orientation(secondStart, secondEnd, firstEnd)
    // Collinear touching cases are checked first, so an endpoint resting on the other segment
    // counts as an intersection.
    if (abs(firstSecondStart) <= SEGMENT_EPSILON &&
        coordinateOnSegment(secondStart, firstStart, firstEnd)
    ) return true
    if (abs(firstSecondEnd) <= SEGMENT_EPSILON &&
        coordinateOnSegment(secondEnd, firstStart, firstEnd)
    ) return true
    if (abs(secondFirstStart) <= SEGMENT_EPSILON &&
        coordinateOnSegment(firstStart, secondStart, secondEnd)
    ) return true
    if (abs(secondFirstEnd) <= SEGMENT_EPSILON &&
        coordinateOnSegment(firstEnd, secondStart, secondEnd)
    ) return true
    // Proper crossing: each segment's endpoints lie strictly on opposite sides of the other
    // segment. An exact zero falls on the non-positive side.
    return (firstSecondStart > 0) != (firstSecondEnd > 0) &&
        (secondFirstStart > 0) != (secondFirstEnd > 0)
}

/**
 * Cross product of (end − start) and (point − start). It is positive when the point lies
 * counter-clockwise (to the left) of the directed segment.
 */
private fun orientation(
    start: GeoCoordinate,
    end: GeoCoordinate,
    point: GeoCoordinate,
): Double =
    (end.longitude - start.longitude) * (point.latitude - start.latitude) -
        (end.latitude - start.latitude) * (point.longitude - start.longitude)

/**
 * Bounding-box check widened by the tolerance. It only implies the point is on the segment once
 * collinearity has been established.
 */
private fun coordinateOnSegment(
    point: GeoCoordinate,
    start: GeoCoordinate,
    end: GeoCoordinate,
): Boolean =
    point.longitude in
        min(start.longitude, end.longitude) - SEGMENT_EPSILON..
        max(start.longitude, end.longitude) + SEGMENT_EPSILON &&
        point.latitude in
        min(start.latitude, end.latitude) - SEGMENT_EPSILON..
        max(start.latitude, end.latitude) + SEGMENT_EPSILON

/**
 * Unlike coordinateOnSegment, the range check here has no tolerance slack. Only the magnitude of
 * the cross product matters, so its sign convention is irrelevant.
 */
internal fun pointOnSegment(
    latitude: Double,
    longitude: Double,
    start: GeoCoordinate,
    end: GeoCoordinate,
): Boolean {
    val cross =
        (longitude - start.longitude) * (end.latitude - start.latitude) -
            (latitude - start.latitude) * (end.longitude - start.longitude)
    if (abs(cross) > SEGMENT_EPSILON) return false
    return longitude in min(start.longitude, end.longitude)..max(start.longitude, end.longitude) &&
        latitude in min(start.latitude, end.latitude)..max(start.latitude, end.latitude)
}

fun Iterable<MapSelectionShape>.toGeoRegions(
    sourceBounds: GeoBounds,
): List<GeoSelectionRegion> = map { shape -> shape.toGeoRegion(sourceBounds) }

/**
 * Merges the per-shape envelopes into their bounding box, where top takes the minimum and bottom
 * the maximum. Every shape is mapped before the emptiness check, so a shape's own failure surfaces
 * first.
 */
fun Iterable<MapSelectionShape>.normalizedEnvelope(
    sourceBounds: GeoBounds,
): NormalizedMapArea {
    val envelopes = map { shape -> shape.normalizedEnvelope(sourceBounds) }
    require(envelopes.isNotEmpty()) { "Mindestens ein Auswahlbereich ist erforderlich." }
    return NormalizedMapArea(
        left = envelopes.minOf { envelope -> envelope.left },
        top = envelopes.minOf { envelope -> envelope.top },
        right = envelopes.maxOf { envelope -> envelope.right },
        bottom = envelopes.maxOf { envelope -> envelope.bottom },
    )
}
