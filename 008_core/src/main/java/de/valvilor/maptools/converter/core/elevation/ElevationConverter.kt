/*
 * Helpers that carry a geographic WGS 84 selection into the native coordinate system of a GeoTIFF
 * elevation source and combine such native rectangles. nativeBounds projects a bounds rectangle
 * through the reference source by sampling its edges and taking the envelope, and it keeps the
 * reference's pixel size. unionNativeGrid and intersectNativeGrid merge or clip these grids.
 * requireCompatibleNativeGrid makes sure that a second source shares the reference's CRS code,
 * resolution and pixel lattice, so that grids of both can be used together without resampling. The
 * constants size the windowed GeoTIFF reads and their cache.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import org.opengis.referencing.operation.MathTransform
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/** GeoKey directory for a geographic WGS 84 (EPSG:4326) CRS with angles in degrees. */
internal val WGS84_GEOTIFF_HEADER = GeoTiffCrsHeader(
    geoKeyDirectory = shortArrayOf(
        1, 1, 0, 4,
        1024, 0, 1, 2,
        1025, 0, 1, 1,
        2048, 0, 1, 4326,
        2054, 0, 1, 9102,
    ),
    geoDoubleParams = doubleArrayOf(),
    geoAsciiParams = "WGS 84|",
)

internal const val DEFAULT_GEOTIFF_NO_DATA = -32_768f
private const val NATIVE_SELECTION_EDGE_SEGMENTS = 32
private const val NATIVE_GRID_TOLERANCE = 1e-9
private const val NATIVE_GRID_ALIGNMENT_TOLERANCE = 1e-7
internal const val NATIVE_ALIGNMENT_EPSILON = 1e-9
internal const val GEOTIFF_WINDOW_SIZE = 512L
/**
 * 512 × 512 × 8 = 2,097,152 bytes per window, which counts 8 bytes for each pixel of a square
 * window.
 */
internal const val ESTIMATED_GEOTIFF_WINDOW_BYTES =
    GEOTIFF_WINDOW_SIZE * GEOTIFF_WINDOW_SIZE * 8L
internal const val MIN_CACHED_GEOTIFF_WINDOWS = 16
internal const val MAX_CACHED_GEOTIFF_WINDOWS = 1024

/**
 * Returns the smallest axis-aligned native rectangle that holds every sampled edge point, with
 * each point converted by reference.wgs84ToNative. Because the loop always runs at least once, the
 * infinite start values are always replaced. The pixel width and height are copied from the
 * reference grid, not derived from the bounds.
 */
internal fun nativeBounds(bounds: GeoBounds, reference: GeoTiffElevationSource): NativeElevationGrid {
    var west = Double.POSITIVE_INFINITY
    var south = Double.POSITIVE_INFINITY
    var east = Double.NEGATIVE_INFINITY
    var north = Double.NEGATIVE_INFINITY
    fun add(longitude: Double, latitude: Double) {
        val native = reference.wgs84ToNative(longitude, latitude)
        west = min(west, native.x)
        south = min(south, native.y)
        east = max(east, native.x)
        north = max(north, native.y)
    }
    // Sample the edges, since the projected outline of the bounds may be curved.
    repeat(NATIVE_SELECTION_EDGE_SEGMENTS + 1) { index ->
        val factor = index.toDouble() / NATIVE_SELECTION_EDGE_SEGMENTS
        val longitude = bounds.west + (bounds.east - bounds.west) * factor
        val latitude = bounds.south + (bounds.north - bounds.south) * factor
        add(longitude, bounds.south)
        add(longitude, bounds.north)
        add(bounds.west, latitude)
        add(bounds.east, latitude)
    }
    return NativeElevationGrid(
        west,
        south,
        east,
        north,
        reference.nativeGrid.pixelWidth,
        reference.nativeGrid.pixelHeight,
    )
}

/**
 * Returns the envelope of both rectangles. Only the first grid's pixel size is kept, and the
 * second's is not checked.
 */
internal fun unionNativeGrid(first: NativeElevationGrid, second: NativeElevationGrid): NativeElevationGrid =
    NativeElevationGrid(
        west = min(first.west, second.west),
        south = min(first.south, second.south),
        east = max(first.east, second.east),
        north = max(first.north, second.north),
        pixelWidth = first.pixelWidth,
        pixelHeight = first.pixelHeight,
    )

internal fun intersectNativeGrid(first: NativeElevationGrid, second: NativeElevationGrid): NativeElevationGrid? {
    val west = max(first.west, second.west)
    val south = max(first.south, second.south)
    val east = min(first.east, second.east)
    val north = min(first.north, second.north)
    // The comparisons are strict, so grids that only touch along an edge or a corner give null
    // rather than a zero-area grid.
    return if (west < east && south < north) {
        NativeElevationGrid(
            west = west,
            south = south,
            east = east,
            north = north,
            pixelWidth = first.pixelWidth,
            pixelHeight = first.pixelHeight,
        )
    } else {
        null
    }
}

internal fun requireCompatibleNativeGrid(
    reference: GeoTiffElevationSource,
    other: GeoTiffElevationSource,
) {
    // Relative comparison scaled by the larger magnitude, with a floor of 1 so that values near
    // zero are compared absolutely. For example, 30.0 and 30.00000002 differ by 2e-8, which is
    // within 30 × 1e-9 = 3e-8.
    fun close(first: Double, second: Double): Boolean =
        abs(first - second) <= max(abs(first), max(abs(second), 1.0)) * NATIVE_GRID_TOLERANCE

    // A null code on the reference fails even when the other code is also null.
    require(reference.authorityCode != null && reference.authorityCode == other.authorityCode) {
        "Die Höhenkacheln besitzen kein identisches, eingebettetes Koordinatenreferenzsystem."
    }
    require(
        close(reference.nativeGrid.pixelWidth, other.nativeGrid.pixelWidth) &&
            close(reference.nativeGrid.pixelHeight, other.nativeGrid.pixelHeight),
    ) {
        "Die Höhenkacheln besitzen unterschiedliche native Rasterauflösungen."
    }
    // Offsets are in reference pixels, and rows are counted downward from north. A west difference
    // of 150 with 30-unit pixels gives 5.0 columns and passes, while 155 gives about 5.167 and is
    // rejected.
    val columnOffset = (other.nativeGrid.west - reference.nativeGrid.west) /
        reference.nativeGrid.pixelWidth
    val rowOffset = (reference.nativeGrid.north - other.nativeGrid.north) /
        reference.nativeGrid.pixelHeight
    require(
        abs(columnOffset - round(columnOffset)) <= NATIVE_GRID_ALIGNMENT_TOLERANCE &&
            abs(rowOffset - round(rowOffset)) <= NATIVE_GRID_ALIGNMENT_TOLERANCE,
    ) {
        "Die Höhenkacheln liegen nicht auf demselben Pixelraster; eine stille Neuberechnung wird vermieden."
    }
}

/**
 * All four edges are inclusive. If west is greater than east, the range is empty, so the result is
 * false and no antimeridian wrap is done.
 */
internal fun GeoBounds.contains(longitude: Double, latitude: Double): Boolean =
    longitude in west..east && latitude in south..north

/**
 * Transforms a single point by using fresh two-element arrays for source and target.
 */
internal fun MathTransform.transformCoordinate(x: Double, y: Double): Coordinate2D {
    val source = doubleArrayOf(x, y)
    val target = DoubleArray(2)
    transform(source, 0, target, 0, 1)
    return Coordinate2D(target[0], target[1])
}

internal fun intersectBounds(first: GeoBounds, second: GeoBounds): GeoBounds? {
    val west = max(first.west, second.west)
    val south = max(first.south, second.south)
    val east = min(first.east, second.east)
    val north = min(first.north, second.north)
    // Same strict rule as intersectNativeGrid: bounds that only touch give null.
    return if (west < east && south < north) {
        GeoBounds(west, south, east, north)
    } else {
        null
    }
}
