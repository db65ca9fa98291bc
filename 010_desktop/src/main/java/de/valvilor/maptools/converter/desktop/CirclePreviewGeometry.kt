/*
 * Builds the screen outline of a circular selection. The selection becomes a geographic circle
 * region, and points are placed at evenly spaced bearings around its center on a spherical Earth.
 * Each point is projected through the canvas transform, and the ring is returned with its screen
 * bounding box.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import de.valvilor.maptools.converter.core.CircleSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoCircleRegion
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Mean Earth radius, used to turn the kilometre radius into an angle at the sphere's center.
 */
private const val EARTH_MEAN_RADIUS_KM: Double = 6_371.0088

private const val DEFAULT_CIRCLE_SEGMENT_COUNT: Int = 128

data class CircleScreenGeometry(
    val points: List<Offset>,
    val bounds: Rect
)

fun circleScreenGeometry(
    circle: CircleSelection,
    sourceBounds: GeoBounds,
    transform: MapCanvasTransform,
    segmentCount: Int = DEFAULT_CIRCLE_SEGMENT_COUNT
): CircleScreenGeometry {
    /**
     * This check also keeps the point list non-empty, so the minOf and maxOf calls below cannot
     * fail.
     */
    require(segmentCount >= 16) {
        "Ein Kreis benötigt mindestens 16 Segmente."
    }

    /**
     * The cast throws if the produced region is not a circle region.
     */
    val region = circle.toGeoRegion(sourceBounds) as GeoCircleRegion

    val centerLatitude = region.centerLatitude.toRadians()
    val centerLongitude = region.centerLongitude.toRadians()

    /**
     * Example: a 10 km radius gives 10 / 6371.0088, about 0.00157 radians.
     */
    val angularDistance =
        region.radiusKilometers /
            EARTH_MEAN_RADIUS_KM

    val sinCenterLatitude =
        sin(centerLatitude)

    val cosCenterLatitude =
        cos(centerLatitude)

    val sinAngularDistance =
        sin(angularDistance)

    val cosAngularDistance =
        cos(angularDistance)

    val points = ArrayList<Offset>(segmentCount)

    // Destination point on a sphere for each bearing around the circle center.
    for (index in 0 until segmentCount) {
        // With 128 segments each step is 2.8125 degrees. The ring stops one step before 360
        // degrees, so no point repeats the first.
        val bearing =
            2.0 * PI * index / segmentCount

        val latitude =
            asin(
                sinCenterLatitude * cosAngularDistance +
                    cosCenterLatitude *
                    sinAngularDistance *
                    cos(bearing)
            )

        val longitude =
            centerLongitude +
                atan2(
                    sin(bearing) *
                        sinAngularDistance *
                        cosCenterLatitude,
                    cosAngularDistance -
                        sinCenterLatitude *
                        sin(latitude)
                )

        // geoToScreen takes longitude before latitude, both converted back to degrees.
        points += transform.geoToScreen(
            longitude.toDegrees(),
            latitude.toDegrees()
        )
    }

    val bounds = Rect(
        left = points.minOf { point -> point.x },
        top = points.minOf { point -> point.y },
        right = points.maxOf { point -> point.x },
        bottom = points.maxOf { point -> point.y }
    )

    return CircleScreenGeometry(
        points = points,
        bounds = bounds
    )
}

private fun Double.toRadians(): Double =
    this * PI / 180.0

private fun Double.toDegrees(): Double =
    this * 180.0 / PI
