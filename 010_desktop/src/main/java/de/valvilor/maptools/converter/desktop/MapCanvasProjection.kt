/*
 * Converts between geographic degrees, fractions of the source image (0..1 from the northwest
 * corner) and a Mercator world space for one fixed bounds. The constructor precomputes the west
 * edge, the longitude span and the Mercator values of the north and south edges. geoToWorld uses
 * these values directly. normalizedToWorld first interpolates fractions to degrees, and
 * worldToNormalized reverses both steps.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import de.valvilor.maptools.converter.core.GeoBounds

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/**
 * Projects a map image into a Web Mercator world coordinate space.
 *
 * X is linear in longitude. Y is linear in the Mercator projection. Both axes are scaled by the
 * same longitude range so the proportions are kept even when the imported area is not square.
 */
class MapCanvasProjection(
    val sourceBounds: GeoBounds,
) {
    private val westRadians = sourceBounds.west.toRadians()
    private val longitudeSpanRadians =
        (sourceBounds.east - sourceBounds.west).toRadians()
    private val northMercator = mercatorY(sourceBounds.north)
    private val southMercator = mercatorY(sourceBounds.south)

    /**
     * Width is always 1 and height is the Mercator span over the longitude span. For example, with
     * west 0, east 90, north 45 and south 0, the bottom is ln(tan 67.5°)/(π/2) ≈ 0.881/1.571 ≈
     * 0.561.
     */
    val sourceWorldBounds =
        Rect(
            left = 0f,
            top = 0f,
            right = 1f,
            bottom = ((northMercator - southMercator) / longitudeSpanRadians).toFloat(),
        )

    fun geoToWorld(longitude: Double, latitude: Double): Offset {
        val x = ((longitude.toRadians() - westRadians) / longitudeSpanRadians).toFloat()
        // Y is 0 at the north edge and grows southward.
        val y = ((northMercator - mercatorY(latitude)) / longitudeSpanRadians).toFloat()
        return Offset(x = x, y = y)
    }

    fun normalizedToWorld(point: Offset): Offset {
        // Interpolation is linear in degrees, so equal steps in point.y give unequal steps in
        // world y.
        val longitude =
            sourceBounds.west +
                ((sourceBounds.east - sourceBounds.west) * point.x)
        val latitude =
            sourceBounds.north -
                ((sourceBounds.north - sourceBounds.south) * point.y)
        return geoToWorld(longitude, latitude)
    }

    fun worldToNormalized(point: Offset, clampToSource: Boolean = true): Offset {
        val longitude = (westRadians + (point.x * longitudeSpanRadians)).toDegrees()
        // Undoes the Mercator scaling to recover the latitude in degrees.
        val latitude = inverseMercatorY(northMercator - (point.y * longitudeSpanRadians))
        val normalized =
            Offset(
                x =
                    (
                        (longitude - sourceBounds.west) /
                            (sourceBounds.east - sourceBounds.west)
                        )
                        .toFloat(),
                y =
                    (
                        (sourceBounds.north - latitude) /
                            (sourceBounds.north - sourceBounds.south)
                        )
                        .toFloat(),
            )
        // Unclamped results go below 0 or above 1 for points outside the source bounds.
        return if (clampToSource) {
            Offset(
                x = normalized.x.coerceIn(0f, 1f),
                y = normalized.y.coerceIn(0f, 1f),
            )
        } else {
            normalized
        }
    }

    private fun Double.toRadians() = this * PI / 180.0

    private fun Double.toDegrees() = this * 180.0 / PI

    private fun mercatorY(latitude: Double): Double {
        // Clipping keeps tan finite, since at ±90° the logarithm would be infinite.
        val clipped = latitude.coerceIn(
            -MAX_MERCATOR_LATITUDE,
            MAX_MERCATOR_LATITUDE,
        )
        return ln(tan(PI / 4.0 + (clipped.toRadians() / 2.0)))
    }

    /**
     * Inverse of mercatorY, for latitudes within the clipped range.
     */
    private fun inverseMercatorY(value: Double) =
        (2.0 * atan(exp(value)) - (PI / 2.0)).toDegrees()

    private companion object {
        const val MAX_MERCATOR_LATITUDE = 85.05112878
    }
}
