package de.zalrarix.mpmappane.vcmap.layers.graticule

import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoCoordinate

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Builds the gridlines for the [bounds] in view. The grid intervals ([GridDeltas]) come
 * from [bounds]; the lines cover [coverage], rounded out to whole minor intervals. Lines
 * on a multiple of the major interval are major gridlines, the rest minor ones.
 */
fun createGraticule(
    bounds: GeoBounds,
    notation: GridNotation,
    coverage: GeoBounds = bounds,
    ellipsoid: Ellipsoid = GIS.ellipsoidFactory.WGS84,
): Graticule {
    // Clamp before measuring the spans, so bounds that reach toward a pole do not widen the
    // latitude span that picks the intervals.
    val visible = bounds.clampedToMercator()
    val ladder = notation.ladder()

    // Zero or negative spans (empty or inverted bounds) give no lines, and both intervals are set
    // to the ladder's first rung.
    if (visible.lonSpan <= 0.0 || visible.latSpan <= 0.0) {
        return Graticule(GridDeltas(ladder.first(), ladder.first()), emptyList(), emptyList())
    }

    // The intervals come from the visible bounds and the lines from the coverage, so a wider
    // coverage keeps the spacing of the view.
    val deltas = visible.gridDeltas(ladder)
    val drawn = coverage.clampedToMercator()

    val west = drawn.west.floorTo(deltas.minor)
    val east = drawn.east.ceilTo(deltas.minor)
    // Rounding out can pass the Mercator limit, so clamp again. For example, north 84.9 with minor
    // 10 ceils to 90 and is cut to 85. No parallel falls on 85, so the last one drawn is 80.
    val south = max(drawn.south.floorTo(deltas.minor), MIN_LATITUDE)
    val north = min(drawn.north.ceilTo(deltas.minor), MAX_LATITUDE)

    val majorGridLines = mutableListOf<GraticuleLine>()
    val minorGridLines = mutableListOf<GraticuleLine>()
    // A line's list depends only on whether its value is a multiple of the major interval, tested
    // with a tolerance.
    fun sort(line: GraticuleLine, interval: Double) {
        if (line.degrees.isMultipleOf(interval)) {
            majorGridLines += line
        } else {
            minorGridLines += line
        }
    }

    // Meridians run over the rounded south-north extent and parallels over the rounded west-east
    // extent, so the lines meet at the grid's corners.
    range(deltas.minor, west, east).forEach { longitude ->
        sort(
            GraticuleLine(
                degrees = longitude,
                axis = GridAxis.MERIDIAN,
                points = meridian(ellipsoid, longitude, south, north),
            ),
            deltas.major,
        )
    }
    range(deltas.minor, south, north).forEach { latitude ->
        sort(
            GraticuleLine(
                degrees = latitude,
                axis = GridAxis.PARALLEL,
                points = parallel(ellipsoid, latitude, west, east),
            ),
            deltas.major,
        )
    }

    return Graticule(
        deltas = deltas,
        majorLines = majorGridLines,
        minorLines = minorGridLines,
    )
}

/**
 * The grid intervals [createGraticule] would use for a [notation] and [bounds], without
 * building the gridlines. Empty bounds give the ladder's first rung.
 */
fun gridDeltasFor(
    bounds: GeoBounds,
    notation: GridNotation,
): GridDeltas {
    val visible = bounds.clampedToMercator()
    val ladder = notation.ladder()
    return if (visible.lonSpan <= 0.0 || visible.latSpan <= 0.0) {
        GridDeltas(ladder.first(), ladder.first())
    } else {
        visible.gridDeltas(ladder)
    }
}

// -- Grid intervals -----------------------------------------------------------------------

/**
 * The grid intervals for these bounds: the major one is the first rung on the [ladder]
 * no larger than half the shorter span (or the last rung), the minor one sits
 * [MINOR_STEPS_BELOW_MAJOR] rungs further down.
 */
private fun GeoBounds.gridDeltas(ladder: List<Double>): GridDeltas {
    // Example: spans 40 x 25 give shortest 25, half 12.5. The first decimal rung at or below that
    // is 10 (index 2), so minor is index 4, which is 2.0.
    val shortestLine = min(lonSpan, latSpan)
    // This relies on the ladder running from coarse to fine.
    val above = ladder.indexOfFirst { it <= shortestLine / 2 }
    // A span too small for every rung falls to the last rung. The minor interval is then clamped
    // to that same rung, so major equals minor.
    val major = if (above >= 0) above else ladder.lastIndex
    val minor = (major + MINOR_STEPS_BELOW_MAJOR).coerceAtMost(ladder.lastIndex)
    return GridDeltas(
        major = ladder[major],
        minor = ladder[minor],
    )
}

private fun GridNotation.ladder(): List<Double> =
    when (this) {
        GridNotation.DECIMAL -> DecimalLadder
        GridNotation.DMS -> DmsLadder
    }

/** Whether this is an exact (float-tolerant) multiple of [interval]. */
private fun Double.isMultipleOf(interval: Double): Boolean {
    // Tolerance is needed because division is inexact: 0.3 / 0.1 gives 2.9999999999999996, not 3.
    val ratio = this / interval
    return abs(ratio - round(ratio)) < RATIO_EPSILON
}

// -- Construction of the gridlines --------------------------------------------------------

/**
 * A meridian as two endpoints: it runs straight between two latitudes at a fixed
 * longitude.
 */
private fun meridian(
    ellipsoid: Ellipsoid,
    longitude: Double,
    south: Double,
    north: Double,
): List<GeoCoordinate> =
    listOf(
        ellipsoid.createGeoCoordinate(longitude, south),
        ellipsoid.createGeoCoordinate(longitude, north),
    )

/**
 * A parallel as a line of sampled points, so it bends with the projection. The wider
 * its span in longitude, the more segments it gets.
 */
private fun parallel(
    ellipsoid: Ellipsoid,
    latitude: Double,
    west: Double,
    east: Double,
): List<GeoCoordinate> {
    // Example: a 200° span gives ceil(200 / 45) = 5 segments, which is 6 points. A 10° span still
    // gets 2 segments.
    val segments = max(MIN_PARALLEL_SEGMENTS.toDouble(), ceil((east - west) / MAX_SEGMENT_SPAN)).toInt()
    return (0..segments).map { index ->
        val longitude = west + (east - west) * index / segments
        ellipsoid.createGeoCoordinate(longitude, latitude)
    }
}

// -- Small helpers ------------------------------------------------------------------------

/**
 * The multiples of [interval] in the closed range `[from, to]` - integer-indexed, so no
 * accumulated float error when stepping a decimal interval (e.g. 0.1).
 */
private fun range(
    interval: Double,
    from: Double,
    to: Double,
): Sequence<Double> {
    // Example: from -7.3 to 12.1 at interval 5 gives indices -1..2, so -5, 0, 5, 10. When from is
    // above to, the range is empty.
    val firstIndex = ceil(from / interval - RATIO_EPSILON).toLong()
    val lastIndex = floor(to / interval + RATIO_EPSILON).toLong()
    return (firstIndex..lastIndex).asSequence().map { it * interval }
}

/**
 * This rounds toward negative infinity, so -7.3 floors to -10 at interval 5.
 */
private fun Double.floorTo(interval: Double): Double = floor(this / interval) * interval

private fun Double.ceilTo(interval: Double): Double = ceil(this / interval) * interval

/** These bounds with their latitudes clamped to the range the Mercator view shows. */
private fun GeoBounds.clampedToMercator(): GeoBounds =
    copy(
        south = max(south, MIN_LATITUDE),
        north = min(north, MAX_LATITUDE),
    )

// -- Interval ladders -----------------------------------------------------------------------

/**
 * Decimal rungs: 90° and 30° at the top, then 1, 2 or 5 times a power of ten, from
 * coarse to fine.
 */
private val DecimalLadder = listOf(90.0, 30.0, 10.0, 5.0, 2.0, 1.0, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001, 0.0005, 0.0002, 0.0001, 0.00005, 0.00002, 0.00001)

/**
 * DMS rungs, from coarse to fine: whole degrees, then round numbers of minutes
 * (30', 15', 10', 5', 2', 1') and of seconds (30", 15", 10", 5", 2", 1"), down to
 * fractions of a second (0.5", 0.2", 0.1", 0.05", 0.02", 0.01").
 */
private val DmsLadder =
    listOf(
        90.0,
        30.0,
        10.0,
        5.0,
        2.0,
        1.0,
        1.0 / 2,
        1.0 / 4,
        1.0 / 6,
        1.0 / 12,
        1.0 / 30,
        1.0 / 60,
        1.0 / 120,
        1.0 / 240,
        1.0 / 360,
        1.0 / 720,
        1.0 / 1_800,
        1.0 / 3_600,
        1.0 / 7_200,
        1.0 / 18_000,
        1.0 / 36_000,
        1.0 / 72_000,
        1.0 / 180_000,
        1.0 / 360_000,
    )

/** How many rungs the minor interval sits below the major. */
private const val MINOR_STEPS_BELOW_MAJOR = 2

// -- Tuning ---------------------------------------------------------------------------------

/** The latitude limits of the Mercator view. */
private const val MIN_LATITUDE = -85.0
private const val MAX_LATITUDE = 85.0

/** A parallel is drawn in segments no longer than this in longitude - so it bends with the projection. */
private const val MAX_SEGMENT_SPAN = 45.0

/** A parallel has at least this many segments. */
private const val MIN_PARALLEL_SEGMENTS = 2

/** How far a ratio may be from a whole number and still count as one. */
private const val RATIO_EPSILON = 1e-6
