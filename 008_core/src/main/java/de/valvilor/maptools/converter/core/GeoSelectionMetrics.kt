/*
 * Computes centers, extents and areas of selection regions on a sphere with the shared mean radius
 * below. Rectangles and polygons both start from rectangleMetrics on their bounds, but a polygon's
 * area comes from its vertices, while a circle uses the spherical-cap formula. Union area takes an
 * exact band sweep when every region is a rectangle and there is no clip. Otherwise it samples
 * 2048 longitude slices. Both paths merge latitude intervals and sum
 * sphericalRectangleAreaSquareKilometers pieces.
 */
package de.valvilor.maptools.converter.core

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Width runs along the parallel at the center latitude, so it shrinks by cos(latitude); 1° of
 * longitude at 60° gives 6371.0088 × 0.017453 × 0.5 ≈ 55.6 km. Height is the meridian arc from
 * south to north.
 */
fun GeoBounds.rectangleMetrics(): GeoRectangleMetrics {
    val centerLatitude = (south + north) / 2.0
    val centerLongitude = (west + east) / 2.0
    return GeoRectangleMetrics(
        centerLatitude = centerLatitude,
        centerLongitude = centerLongitude,
        widthKilometers = earthRadiusKilometers * (east - west).radians * cos(centerLatitude.radians),
        heightKilometers = greatCircleKilometers(
            latitudeA = south,
            longitudeA = centerLongitude,
            latitudeB = north,
            longitudeB = centerLongitude,
        ),
        areaSquareKilometers = sphericalRectangleAreaSquareKilometers(
            west = west,
            south = south,
            east = east,
            north = north,
        ),
    )
}

fun GeoSelectionRegion.metrics(): GeoRegionMetrics = when (this) {
    is GeoRectangleRegion -> bounds.rectangleMetrics().let { metrics ->
        GeoRegionMetrics(
            centerLatitude = metrics.centerLatitude,
            centerLongitude = metrics.centerLongitude,
            widthKilometers = metrics.widthKilometers,
            heightKilometers = metrics.heightKilometers,
            areaSquareKilometers = metrics.areaSquareKilometers,
        )
    }
    is GeoCircleRegion -> {
        // Cap area is 2πR²(1 − cos(r/R)), while width and height use the plain diameter.
        val radiusRadians = radiusKilometers / earthRadiusKilometers
        GeoRegionMetrics(
            centerLatitude = centerLatitude,
            centerLongitude = centerLongitude,
            widthKilometers = radiusKilometers * 2.0,
            heightKilometers = radiusKilometers * 2.0,
            areaSquareKilometers = 2.0 * Math.PI * earthRadiusKilometers * earthRadiusKilometers * (1.0 - cos(radiusRadians)),
        )
    }
    is GeoPolygonRegion -> bounds.rectangleMetrics().let { metrics ->
        GeoRegionMetrics(
            centerLatitude = metrics.centerLatitude,
            centerLongitude = metrics.centerLongitude,
            widthKilometers = metrics.widthKilometers,
            heightKilometers = metrics.heightKilometers,
            areaSquareKilometers = sphericalPolygonAreaSquareKilometers(vertices),
        )
    }
}

/**
 * clipTo narrows both the sampled longitude span and each latitude interval; the sampled result is
 * an approximation whose error depends on slice width.
 */
fun Iterable<GeoSelectionRegion>.unionAreaSquareKilometers(clipTo: GeoBounds? = null): Double {
    val regionList = toList()
    if (regionList.isEmpty()) return 0.0
    if (regionList.all { it is GeoRectangleRegion } && clipTo == null) {
        return regionList.map { it.bounds }.unionAreaSquareKilometers()
    }

    val minimumLongitude = maxOf(regionList.minOf { it.bounds.west }, clipTo?.west ?: -180.0)
    val maximumLongitude = minOf(regionList.maxOf { it.bounds.east }, clipTo?.east ?: 180.0)
    // A clip lying entirely beside the regions leaves an empty span and yields zero.
    if (maximumLongitude <= minimumLongitude) return 0.0

    // Approximate the union by sampling narrow longitude slices and merging the latitude intervals in each.
    val sliceCount = 2048
    // A 10° span gives slices about 0.00488° wide.
    val sliceWidth = (maximumLongitude - minimumLongitude) / sliceCount.toDouble()
    var area = 0.0
    for (index in 0 until sliceCount) {
        val west = minimumLongitude + sliceWidth * index
        val east = west + sliceWidth
        val centerLongitude = (west + east) / 2.0
        // Each region is sampled only at the slice's center longitude, so its shape is treated as
        // constant across the slice.
        val intervals = regionList
            .flatMap { region -> region.latitudeIntervalsAt(centerLongitude) }
            .map { interval ->
                maxOf(interval.start, clipTo?.south ?: -90.0) to
                    minOf(interval.endInclusive, clipTo?.north ?: 90.0)
            }
            .filter { interval -> interval.second > interval.first }
            .sortedBy { interval -> interval.first }
        if (intervals.isEmpty()) continue

        // Sorted by south, intervals merge into runs: (0,10),(5,20),(30,40) become [0,20] and
        // [30,40], each added as its own strip.
        var currentSouth = intervals.first().first
        var currentNorth = intervals.first().second
        intervals.drop(1).forEach { (south, north) ->
            if (south > currentNorth) {
                area += sphericalRectangleAreaSquareKilometers(west, currentSouth, east, currentNorth)
                currentSouth = south
                currentNorth = north
            } else {
                currentNorth = maxOf(currentNorth, north)
            }
        }
        // Flushes the last open run, which the loop never closes.
        area += sphericalRectangleAreaSquareKilometers(west, currentSouth, east, currentNorth)
    }
    return area
}

/**
 * Between two consecutive distinct edges, each rectangle either spans the whole band or misses it,
 * so the result is exact.
 */
fun Iterable<GeoBounds>.unionAreaSquareKilometers(): Double {
    val rectangles = toList()
    if (rectangles.isEmpty()) return 0.0

    // Split at every rectangle edge so each longitude band has a fixed set of overlapping rectangles.
    val longitudeEdges = rectangles.flatMap { listOf(it.west, it.east) }.distinct().sorted()
    var area = 0.0

    for (index in 0 until longitudeEdges.lastIndex) {
        val west = longitudeEdges[index]
        val east = longitudeEdges[index + 1]
        if (east <= west) continue

        val intervals = rectangles
            .asSequence()
            .filter { it.west < east && it.east > west }
            .map { it.south to it.north }
            .sortedBy { it.first }
            .toList()

        if (intervals.isEmpty()) continue

        var currentSouth = intervals.first().first
        var currentNorth = intervals.first().second
        intervals.drop(1).forEach { (south, north) ->
            if (south > currentNorth) {
                area += sphericalRectangleAreaSquareKilometers(west, currentSouth, east, currentNorth)
                currentSouth = south
                currentNorth = north
            } else {
                currentNorth = maxOf(currentNorth, north)
            }
        }
        area += sphericalRectangleAreaSquareKilometers(west, currentSouth, east, currentNorth)
    }
    return area
}

/**
 * Haversine distance, with the same radius as the area formulas.
 */
fun greatCircleKilometers(
    latitudeA: Double,
    longitudeA: Double,
    latitudeB: Double,
    longitudeB: Double,
): Double {
    val deltaLatitude = (latitudeB - latitudeA).radians
    val deltaLongitude = (longitudeB - longitudeA).radians
    val squared = sin(deltaLatitude / 2.0) * sin(deltaLatitude / 2.0) +
        cos(latitudeA.radians) * cos(latitudeB.radians) *
        sin(deltaLongitude / 2.0) * sin(deltaLongitude / 2.0)
    // Clamping stops rounding just above 1 from turning sqrt or asin into NaN.
    val angularDistance = 2.0 * asin(sqrt(squared.coerceIn(0.0, 1.0)))
    return earthRadiusKilometers * angularDistance
}

/**
 * Exact area of a latitude–longitude rectangle, R²·Δλ·(sin north − sin south); 1° by 1° above the
 * equator gives about 12,364 km².
 */
private fun sphericalRectangleAreaSquareKilometers(
    west: Double,
    south: Double,
    east: Double,
    north: Double,
): Double = earthRadiusKilometers * earthRadiusKilometers *
    (east - west).radians *
    (sin(north.radians) - sin(south.radians))

/**
 * Sums Δλ·(2 + sin φ₁ + sin φ₂) over every edge, starting from the closing edge last→first; abs
 * removes the winding-direction sign, and an empty list throws at last().
 */
private fun sphericalPolygonAreaSquareKilometers(vertices: List<GeoCoordinate>): Double {
    var area = 0.0
    var previous = vertices.last()
    for (current in vertices) {
        area += (current.longitude - previous.longitude).radians *
            (2.0 + sin(previous.latitude.radians) + sin(current.latitude.radians))
        previous = current
    }
    return abs(area * earthRadiusKilometers * earthRadiusKilometers / 2.0)
}

private const val earthRadiusKilometers = 6_371.0088

/**
 * Converts degrees to radians for every trigonometric call.
 */
private val Double.radians: Double
    get() = this * Math.PI / 180.0
