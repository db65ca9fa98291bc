/*
 * Turns an elevation preview raster into a row-major RGBA byte buffer for display. Each finite
 * cell is colored along a water or land ramp by its place in the raster's elevation range. That
 * color is then scaled by a hillshade factor from the slope of its neighbors under a fixed
 * northwest light. Non-finite cells become transparent, and the legend stops match the ramp the
 * cells use.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.elevation.ElevationPreviewRaster
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

internal object ElevationPreviewRenderer {
    private const val METERS_PER_LATITUDE_DEGREE = 110_574.0
    private const val METERS_PER_LONGITUDE_DEGREE = 111_320.0
    private const val VERTICAL_EXAGGERATION = 1.8

    // Ordered from the lowest to the highest elevation.
    val hypsometricColorStops: List<Int> = listOf(
        0xFF315F55.toInt(),
        0xFF66825A.toInt(),
        0xFFAAA05C.toInt(),
        0xFF9A724D.toInt(),
        0xFFD0C4A4.toInt(),
        0xFFF1EEE5.toInt(),
    )

    /**
     * Prepends the two water colors that hypsometricColor uses below zero, so the legend shows the
     * water ramp only when the raster reaches below zero.
     */
    fun legendColorStops(minimumElevationMeters: Float): List<Int> =
        if (minimumElevationMeters < 0f)
            listOf(0xFF285A71.toInt(), 0xFF72AEB6.toInt()) + hypsometricColorStops
        else
            hypsometricColorStops

    fun rgbaPixels(raster: ElevationPreviewRaster): ByteArray {
        // Four bytes per cell in R, G, B, A order, indexed row by row; the array starts zeroed, so
        // a skipped cell stays fully transparent black.
        val pixels = ByteArray(raster.elevations.size * 4)
        val modelWestLongitude = raster.bounds.west.toDouble()
        val modelEastLongitude = raster.bounds.east.toDouble()
        val modelSouthLatitude = raster.bounds.south.toDouble()
        val modelNorthLatitude = raster.bounds.north.toDouble()
        val meanLatitude = (modelNorthLatitude + modelSouthLatitude) / 2.0
        // Converts each cell's degree span to meters, shrinking longitude by the cosine of the
        // mean latitude; at 60 degrees a 0.001-degree column spans about 55.7 m.
        val cellWidth = (modelEastLongitude - modelWestLongitude) /
            raster.width * METERS_PER_LONGITUDE_DEGREE * cos(Math.toRadians(meanLatitude))
        val cellHeight = (modelNorthLatitude - modelSouthLatitude) /
            raster.height * METERS_PER_LATITUDE_DEGREE
        for (row in 0 until raster.height) {
            for (column in 0 until raster.width) {
                val elevation = raster.elevationAt(column, row)
                val pixelOffset = (row * raster.width + column) * 4
                if (!elevation.isFinite()) {
                    pixels[pixelOffset + 3] = 0
                    continue
                }
                val elevationColor = hypsometricColor(
                    elevation = elevation,
                    minimum = raster.minimumElevationMeters,
                    maximum = raster.maximumElevationMeters,
                )
                // The one-meter floor keeps the slope division finite when the bounds have zero or
                // tiny width or height.
                val illumination = hillshade(
                    raster = raster,
                    column = column,
                    row = row,
                    cellWidth = cellWidth.coerceAtLeast(1.0),
                    cellHeight = cellHeight.coerceAtLeast(1.0),
                )
                // Illumination ranges from 0.58 to 1.16, so brightened channels can exceed 255 and
                // are clamped after rounding.
                pixels[pixelOffset] = (((elevationColor ushr 16) and 0xFF) * illumination)
                    .roundToInt().coerceIn(0, 255).toByte()
                pixels[pixelOffset + 1] = (((elevationColor ushr 8) and 0xFF) * illumination)
                    .roundToInt().coerceIn(0, 255).toByte()
                pixels[pixelOffset + 2] = ((elevationColor and 0xFF) * illumination)
                    .roundToInt().coerceIn(0, 255).toByte()
                pixels[pixelOffset + 3] = 0xFF.toByte()
            }
        }
        return pixels
    }

    internal fun hypsometricColor(
        elevation: Float,
        minimum: Float,
        maximum: Float,
    ): Int {
        val range = maximum - minimum
        // A nearly flat raster gets the middle land color instead of dividing by a near-zero
        // range.
        if (range < 0.001f) return hypsometricColorStops[2]
        if (elevation < 0f) {
            // Below zero the color blends from the darker blue at the raster minimum to the
            // lighter blue at zero; if the minimum is not negative, seaSurface equals the
            // elevation and the fraction is 0.
            val seaSurface = if (minimum < 0f) minimum else elevation
            val fraction = ((elevation - seaSurface) / (0f - seaSurface).coerceAtLeast(0.001f))
                .coerceIn(0f, 1f)
            return interpolate(0xFF285A71.toInt(), 0xFF72AEB6.toInt(), fraction)
        }
        // Land maps from max(0, minimum) to maximum across five gaps between six stops; fraction
        // 0.5 gives scaledFraction 2.5, blending stops 2 and 3 halfway, and at fraction 1 both
        // indices are 5.
        val seaSurface = max(0f, minimum)
        val fraction = ((elevation - seaSurface) / (maximum - seaSurface).coerceAtLeast(0.001f))
            .coerceIn(0f, 1f)
        val scaledFraction = fraction * (hypsometricColorStops.size - 1)
        val lowerIndex = scaledFraction.toInt().coerceIn(0, hypsometricColorStops.lastIndex)
        val upperIndex = (lowerIndex + 1).coerceAtMost(hypsometricColorStops.lastIndex)
        return interpolate(
            hypsometricColorStops[lowerIndex],
            hypsometricColorStops[upperIndex],
            scaledFraction - lowerIndex,
        )
    }

    /**
     * Estimates the slope by central differences, exaggerates it, and takes the cosine between the
     * unit normal and a light at azimuth 315 and altitude 45 degrees. Faces turned away get 0.58;
     * a flat cell gives a dot of about 0.707 and an illumination of about 0.99.
     */
    private fun hillshade(
        raster: ElevationPreviewRaster,
        column: Int,
        row: Int,
        cellWidth: Double,
        cellHeight: Double,
    ): Double {
        val center = raster.elevationAt(column, row).toDouble()
        val eastWest = neighbor(raster, center, column + 1, row) -
            neighbor(raster, center, column - 1, row)
        val southNorth = neighbor(raster, center, column, row + 1) -
            neighbor(raster, center, column, row - 1)
        val slopeX = eastWest / (2.0 * cellWidth)
        val slopeY = southNorth / (2.0 * cellHeight)
        val normalX = -slopeX * VERTICAL_EXAGGERATION
        val normalY = -slopeY * VERTICAL_EXAGGERATION
        val normalZ = 1.0
        val length = sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ)
        val lightAzimuth = Math.toRadians(315.0)
        val lightAltitude = Math.toRadians(45.0)
        // With these angles the light vector is about (-0.5, -0.5, 0.707).
        val lightX = sin(lightAzimuth) * cos(lightAltitude)
        val lightY = -cos(lightAzimuth) * cos(lightAltitude)
        val lightZ = sin(lightAltitude)
        val dot = (normalX / length) * lightX + (normalY / length) * lightY + (normalZ / length) * lightZ
        return (0.58 + dot.coerceIn(0.0, 1.0) * 0.58).coerceIn(0.48, 1.16)
    }

    /**
     * Edge cells reuse the nearest in-bounds cell and non-finite neighbors fall back to the center
     * value, so gaps and borders read as flat instead of producing NaN slopes.
     */
    private fun neighbor(
        raster: ElevationPreviewRaster,
        center: Double,
        column: Int,
        row: Int,
    ): Double {
        val value = raster.elevationAt(
            column.coerceIn(0, raster.width - 1),
            row.coerceIn(0, raster.height - 1),
        )
        return if (value.isFinite()) value.toDouble() else center
    }

    /**
     * Alpha is always forced to opaque; only the three color channels are blended.
     */
    private fun interpolate(first: Int, second: Int, fraction: Float): Int =
        0xFF000000.toInt() or
            (interpolateChannel(first, second, fraction, 16) shl 16) or
            (interpolateChannel(first, second, fraction, 8) shl 8) or
            interpolateChannel(first, second, fraction, 0)

    private fun interpolateChannel(
        first: Int,
        second: Int,
        fraction: Float,
        shift: Int,
    ): Int {
        val firstValue = (first ushr shift) and 0xFF
        val secondValue = (second ushr shift) and 0xFF
        // The blend is rounded to the nearest integer: for example, 0x31 to 0x66 at 0.5 gives 49 +
        // 26.5 = 75.5, which rounds to 76.
        return (firstValue + (secondValue - firstValue) * fraction).roundToInt()
            .coerceIn(0, 255)
    }
}
