/*
 * Builds an elevation preview raster over the overlap of the requested area with the combined
 * bounds of all sources. Sources are opened and sorted so the smallest cell size comes first, then
 * sampled once per pixel centre. The first source that covers the point and returns a finite value
 * wins, so finer data overrides coarser data where both exist. Rows are spaced evenly in Web
 * Mercator and columns evenly in longitude, and the size keeps the area's Mercator aspect within
 * the maximum width and height. Pixels with no finite sample stay NaN, the minimum, maximum and
 * count cover only filled pixels, and every opened source is closed at the end, also on failure or
 * cancellation.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.unionOrNull
import java.nio.file.Path
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tan

/**
 * Erstellt eine Höhenvorschau aus mehreren Quellen; Quellen mit feinerer Auflösung haben Vorrang.
 */
object ElevationPreviewBuilder {
    const val DEFAULT_MAX_WIDTH = 720
    const val DEFAULT_MAX_HEIGHT = 720
    /**
     * Latitude where the Web Mercator square ends; clamping to it keeps tan finite near the poles.
     */
    private const val MAX_MERCATOR_LATITUDE = 85.05112878

    fun build(
        inputs: List<Path>,
        requestedBounds: GeoBounds,
        maxWidth: Int = DEFAULT_MAX_WIDTH,
        maxHeight: Int = DEFAULT_MAX_HEIGHT,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): ElevationPreviewRaster {
        require(inputs.isNotEmpty()) { "Mindestens eine Höhendatenquelle ist erforderlich." }
        require(maxWidth >= 2 && maxHeight >= 2) { "Die Höhenvorschau ist zu klein." }
        // mapTo adds one source at a time, so if opening a later input throws, the sources already
        // opened are still closed in the finally block.
        val sources = mutableListOf<ElevationSource>()
        return try {
            inputs.mapTo(sources, ElevationConverter::openSource)
            sources.sortBy(ElevationSource::cellSizeDegrees)
            val sourceUnion = sources.map(ElevationSource::bounds).unionOrNull()
                ?: error("Die Höhendaten besitzen keine geografischen Grenzen.")
            val bounds = intersect(sourceUnion, requestedBounds)
                ?: error("Die Höhendaten überschneiden den Vorschaubereich nicht.")
            val (width, height) = previewDimensions(bounds, maxWidth, maxHeight)
            val rgb = FloatArray(width * height) { Float.NaN }
            val mercatorNorth = mercatorY(bounds.north)
            val mercatorSouth = mercatorY(bounds.south)
            var minimum = Float.POSITIVE_INFINITY
            var maximum = Float.NEGATIVE_INFINITY
            var validSamples = 0
            for (y in 0 until height) {
                // Cancellation is checked once per row and surfaces as InterruptedException, after
                // which the finally block still closes the sources.
                if (isCancelled()) throw InterruptedException("Der Aufbau der Höhenvorschau wurde abgebrochen.")
                // Pixel centre: with height 720, row 0 lies 0.5/720 of the Mercator span below the
                // north edge.
                val row = y + 0.5
                val latitude =
                    inverseMercatorY(mercatorNorth - row / height * (mercatorNorth - mercatorSouth))
                for (x in 0 until width) {
                    val longitude =
                        bounds.west + (x + 0.5) / width * (bounds.east - bounds.west)
                    // A non-finite sample from a finer source is skipped, so coarser sources are
                    // consulted for that pixel.
                    val sample =
                        sources.firstNotNullOfOrNull { source ->
                            if (contains(source.bounds, longitude, latitude)) {
                                source.sample(longitude, latitude)?.takeIf { it.isFinite() }
                            } else {
                                null
                            }
                        }
                    if (sample != null && sample.isFinite()) {
                        val value = sample.toFloat()
                        // Row-major, with row 0 at the north edge.
                        rgb[y * width + x] = value
                        minimum = min(minimum, value)
                        maximum = max(maximum, value)
                        validSamples++
                    }
                }
                onProgress(y + 1, height)
            }
            // This also guarantees that minimum and maximum no longer hold their infinite start
            // values.
            require(validSamples > 0) { "Die Höhendaten enthalten im Vorschaubereich keine gültigen Werte." }
            ElevationPreviewRaster(bounds, width, height, rgb, minimum, maximum, validSamples)
        } finally {
            sources.forEach { runCatching(it::close) }
        }
    }

    internal fun previewDimensions(
        bounds: GeoBounds,
        maxWidth: Int,
        maxHeight: Int,
    ): Pair<Int, Int> {
        // Longitude span in radians over Mercator height gives the width-to-height ratio; for
        // 0..10° east and 0..10° north this is about 0.1745 / 0.1754 ≈ 0.995, below 720/720, so
        // the result is 717 by 720.
        val naturalAspect =
            Math.toRadians(bounds.east - bounds.west) /
                (mercatorY(bounds.north) - mercatorY(bounds.south))
        val aspect =
            naturalAspect
                .takeIf { it.isFinite() && it > 0.0 }
                ?: 1.0
        return if (aspect >= maxWidth.toDouble() / maxHeight) {
            maxWidth to (ceil(maxWidth / aspect).roundToInt()).coerceIn(2, maxHeight)
        } else {
            (ceil(maxHeight * aspect).roundToInt()).coerceIn(2, maxWidth) to maxHeight
        }
    }

    private fun intersect(a: GeoBounds, b: GeoBounds): GeoBounds? {
        val west = max(a.west, b.west)
        val south = max(a.south, b.south)
        val east = min(a.east, b.east)
        val north = min(a.north, b.north)
        // Strict comparisons make areas that only touch along an edge count as disjoint.
        return if (west < east && south < north) {
            GeoBounds(
                west = west,
                south = south,
                east = east,
                north = north,
            )
        } else {
            null
        }
    }

    /**
     * Inclusive on all edges, so a point on a shared border is taken from whichever source comes
     * first in sorted order.
     */
    private fun contains(bounds: GeoBounds, longitude: Double, latitude: Double) =
        longitude in bounds.west..bounds.east && latitude in bounds.south..bounds.north

    private fun mercatorY(latitude: Double): Double {
        val clamped = latitude.coerceIn(-MAX_MERCATOR_LATITUDE, MAX_MERCATOR_LATITUDE)
        return ln(tan(PI / 4.0 + Math.toRadians(clamped) / 2.0))
    }

    /**
     * Inverse of mercatorY for latitudes within the clamp; a value of 0 maps back to 0°.
     */
    private fun inverseMercatorY(value: Double): Double =
        Math.toDegrees(2.0 * atan(exp(value)) - PI / 2.0)
}
