/*
 * Computes sizes and areas of geographic selections on a sphere of radius 6371.0088 km, with all
 * angles given in degrees. Rectangle and circle metrics use the exact spherical-rectangle and
 * spherical-cap formulas. Union area goes to the exact strip sweep over longitude edges when every
 * region is a rectangle and nothing is clipped. Otherwise it cuts the longitude range into 2048
 * slices, samples each slice at its center longitude, and merges the latitude intervals found
 * there. Both union paths sum merged runs through the shared spherical-rectangle area helper.
 */
package de.valvilor.maptools.converter.core

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

fun GeoBounds.rectangleMetrics(): GeoRectangleMetrics {
    val latitude = (south + north) / 2.0
    val longitude = (west + east) / 2.0
    // Width runs along the center parallel, so it shrinks by cos(latitude); bounds 0..10°
    // longitude on the equator give 6371.0088 × 0.17453 ≈ 1112 km.
    val width = 6371.0088 * radians(east - west) * cos(radians(latitude))
    // Height runs along the center meridian, so it does not depend on longitude.
    val height = greatCircleKilometers(south, longitude, north, longitude)
    return GeoRectangleMetrics(
        latitude,
        longitude,
        width,
        height,
        sphericalRectangleAreaSquareKilometers(west, south, east, north),
    )
}

fun GeoSelectionRegion.metrics(): GeoRegionMetrics = when (this) {
    is GeoRectangleRegion -> bounds.rectangleMetrics().run {
        GeoRegionMetrics(centerLatitude, centerLongitude, widthKilometers, heightKilometers, areaSquareKilometers)
    }
    // Area of a spherical cap on the mean Earth radius (6371.0088 km).
    is GeoCircleRegion -> GeoRegionMetrics(
        centerLatitude,
        centerLongitude,
        radiusKilometers * 2.0,
        radiusKilometers * 2.0,
        2.0 * PI * 6371.0088 * 6371.0088 * (1.0 - cos(radiusKilometers / 6371.0088)),
    )
}

// Approximates the union area by splitting the longitude range into slices and merging latitude intervals per slice.
fun Iterable<GeoSelectionRegion>.unionAreaSquareKilometers(clipTo: GeoBounds? = null): Double {
    val items = toList(); if (items.isEmpty()) return 0.0
    // Unclipped rectangle-only input takes the exact path instead of the sliced approximation.
    if (items.all { it is GeoRectangleRegion } && clipTo == null) return items.map(GeoSelectionRegion::bounds).unionAreaSquareKilometers()
    // The longitude range is the regions' extent intersected with the clip, defaulting to
    // -180..180.
    val minimumLongitude = max(items.minOf { it.bounds.west }, clipTo?.west ?: -180.0)
    val maximumLongitude = min(items.maxOf { it.bounds.east }, clipTo?.east ?: 180.0)
    if (maximumLongitude <= minimumLongitude) return 0.0
    // A fixed slice count means accuracy at circle edges depends on slice width, since each slice
    // is sampled at one longitude only.
    val sliceCount = 2048
    val sliceWidth = (maximumLongitude - minimumLongitude) / sliceCount; var areaKilometers = 0.0
    repeat(sliceCount) { slice ->
        val left = minimumLongitude + sliceWidth * slice; val right = left + sliceWidth; val centerLongitude = (left + right) / 2.0
        // Intervals are clamped to the clip's latitudes, empty ones are dropped, and sorting by
        // south is needed for the merge sweep below.
        val intervals = items.mapNotNull { it.latitudeIntervalAt(centerLongitude)?.let { interval -> max(interval.first, clipTo?.south ?: -90.0) to min(interval.second, clipTo?.north ?: 90.0) } }.filter { it.second > it.first }.sortedBy(Pair<Double, Double>::first)
        if (intervals.isEmpty()) return@repeat
        var currentSouth = intervals.first().first; var currentNorth = intervals.first().second
        // A gap closes the current run and adds its area; touching or overlapping intervals only
        // extend the north edge.
        for ((south, north) in intervals.drop(1)) if (south > currentNorth) { areaKilometers += sphericalRectangleAreaSquareKilometers(left, currentSouth, right, currentNorth); currentSouth = south; currentNorth = north } else currentNorth = max(currentNorth, north)
        areaKilometers += sphericalRectangleAreaSquareKilometers(left, currentSouth, right, currentNorth)
    }
    return areaKilometers
}

private fun GeoSelectionRegion.latitudeIntervalAt(longitude: Double): Pair<Double, Double>? = when (this) {
    is GeoRectangleRegion -> if (longitude in bounds.west..bounds.east) bounds.south to bounds.north else null
    is GeoCircleRegion -> {
        if (longitude !in bounds.west..bounds.east) null else {
            // Distance from the center to the sample longitude, measured between two points on the
            // center's latitude.
            val horizontalDistance = greatCircleKilometers(centerLatitude, centerLongitude, centerLatitude, longitude)
            if (horizontalDistance > radiusKilometers) null else {
                // Converts the remaining chord half-length to degrees: radius 100 km at distance
                // 60 km leaves 80 km, about 0.72°.
                val delta = sqrt(max(0.0, radiusKilometers * radiusKilometers - horizontalDistance * horizontalDistance)) / 6371.0088 * 180.0 / PI
                (centerLatitude - delta).coerceAtLeast(-90.0) to (centerLatitude + delta).coerceAtMost(90.0)
            }
        }
    }
}

// Exact union area of rectangles, computed per strip between consecutive longitude edges.
fun Iterable<GeoBounds>.unionAreaSquareKilometers(): Double {
    val items = toList(); if (items.isEmpty()) return 0.0
    // Between consecutive distinct edges, the set of covering rectangles is constant, so each
    // strip's merge is exact.
    val longitudeEdges = items.flatMap { listOf(it.west, it.east) }.distinct().sorted()
    var areaKilometers = 0.0
    for (index in 0 until longitudeEdges.lastIndex) {
        val left = longitudeEdges[index]; val right = longitudeEdges[index + 1]; if (right <= left) continue
        // Strict comparisons exclude rectangles that only touch the strip at an edge.
        val latitudeIntervals = items.asSequence()
            .filter { it.west < right && it.east > left }
            .map { it.south to it.north }
            .sortedBy { it.first }
            .toList()
        if (latitudeIntervals.isEmpty()) continue
        var currentSouth = latitudeIntervals.first().first
        var currentNorth = latitudeIntervals.first().second
        for ((south, north) in latitudeIntervals.drop(1)) {
            if (south > currentNorth) {
                areaKilometers += sphericalRectangleAreaSquareKilometers(left, currentSouth, right, currentNorth)
                currentSouth = south
                currentNorth = north
            } else currentNorth = max(currentNorth, north)
        }
        areaKilometers += sphericalRectangleAreaSquareKilometers(left, currentSouth, right, currentNorth)
    }
    return areaKilometers
}

fun greatCircleKilometers(
    latitudeA: Double,
    longitudeA: Double,
    latitudeB: Double,
    longitudeB: Double,
): Double {
    val deltaLatitude = radians(latitudeB - latitudeA)
    val deltaLongitude = radians(longitudeB - longitudeA)
    val angle = sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
        cos(radians(latitudeA)) *
        cos(radians(latitudeB)) *
        sin(deltaLongitude / 2) *
        sin(deltaLongitude / 2)
    // Haversine formula; clamping keeps rounding from pushing the value outside asin's domain.
    return 2 * 6371.0088 * asin(sqrt(angle.coerceIn(0.0, 1.0)))
}

private fun sphericalRectangleAreaSquareKilometers(
    west: Double,
    south: Double,
    east: Double,
    north: Double,
): Double {
    // Area is R² × Δλ × (sin north − sin south); a 1° by 1° cell at the equator gives about 12364
    // km².
    val deltaLongitude = radians(east - west)
    return (
        6371.0088 *
            6371.0088 *
            deltaLongitude *
            (sin(radians(north)) - sin(radians(south)))
    )
}

private fun radians(degrees: Double): Double = degrees * PI / 180.0
