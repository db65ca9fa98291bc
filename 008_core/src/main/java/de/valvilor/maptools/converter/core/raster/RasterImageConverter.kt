package de.valvilor.maptools.converter.core.raster

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.elevation.Coordinate2D
import de.valvilor.maptools.converter.core.elevation.GeoTiffCrsHeader
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * No reference to this constant appears here; what it bounds is left to its users.
 */
private const val MAX_RESOLUTION_RATIO = 1.05

private const val MAX_OUTPUT_PIXELS = 600_000_000L

internal fun intersect(first: NativeRasterGrid, second: NativeRasterGrid): NativeRasterGrid? {
    val west = max(first.west, second.west)
    val south = max(first.south, second.south)
    val east = min(first.east, second.east)
    val north = min(first.north, second.north)
    // Edges that only touch give null because both comparisons are strict. The result keeps the
    // first grid's pixel size.
    return if (west < east && south < north) NativeRasterGrid(west, south, east, north, first.pixelWidth, first.pixelHeight) else null
}

/**
 * The pixel size comes from the first argument only; the second grid's is ignored.
 */
internal fun union(first: NativeRasterGrid, second: NativeRasterGrid): NativeRasterGrid = NativeRasterGrid(
    west = min(first.west, second.west),
    south = min(first.south, second.south),
    east = max(first.east, second.east),
    north = max(first.north, second.north),
    pixelWidth = first.pixelWidth,
    pixelHeight = first.pixelHeight,
)

/** Projects points sampled along the edges of the WGS 84 bounds into the native CRS and returns their envelope. */
internal fun nativeBounds(bounds: GeoBounds, reference: RasterImageSource): NativeRasterGrid {
    // Each edge is sampled at 33 points, not just its corners, because projected edges may curve
    // and bulge past the corner envelope. That gives 132 points, with corners repeated.
    val samples = (0..SELECTION_EDGE_SEGMENTS).flatMap { index ->
        val ratio = index.toDouble() / SELECTION_EDGE_SEGMENTS
        val longitude = bounds.west + (bounds.east - bounds.west) * ratio
        val latitude = bounds.south + (bounds.north - bounds.south) * ratio
        listOf(
            reference.wgs84ToNative(longitude, bounds.south),
            reference.wgs84ToNative(longitude, bounds.north),
            reference.wgs84ToNative(bounds.west, latitude),
            reference.wgs84ToNative(bounds.east, latitude),
        )
    }
    // The envelope is not snapped to pixel boundaries; only the pixel size comes from the
    // reference.
    return NativeRasterGrid(
        west = samples.minOf(Coordinate2D::x),
        south = samples.minOf(Coordinate2D::y),
        east = samples.maxOf(Coordinate2D::x),
        north = samples.maxOf(Coordinate2D::y),
        pixelWidth = reference.nativeGrid.pixelWidth,
        pixelHeight = reference.nativeGrid.pixelHeight,
    )
}

internal fun requireCompatibleNativeGrid(reference: RasterImageSource, other: RasterImageSource) {
    // This is a relative tolerance with a floor of 1.0, so values near zero are compared
    // absolutely. For example, 0.5 and 0.5 + 1e-10 count as equal.
    fun close(first: Double, second: Double): Boolean = abs(first - second) <= max(abs(first), max(abs(second), 1.0)) * GRID_TOLERANCE

    // A missing code on the reference fails even if the other code is also missing.
    require(reference.authorityCode != null && reference.authorityCode == other.authorityCode) {
        "Die Bildkacheln besitzen kein identisches, eingebettetes Koordinatenreferenzsystem."
    }
    require(
        close(reference.nativeGrid.pixelWidth, other.nativeGrid.pixelWidth) &&
            close(reference.nativeGrid.pixelHeight, other.nativeGrid.pixelHeight),
    ) { "Die Bildkacheln besitzen unterschiedliche native Rasterauflösungen." }
    // The origin offset is measured in reference pixels and must be whole. For example, a 1000
    // offset at width 0.5 gives 2000.0, which passes; 2000.3 fails.
    val columnPhase = (other.nativeGrid.west - reference.nativeGrid.west) / reference.nativeGrid.pixelWidth
    // The subtraction is reversed because rows count downward from north.
    val rowPhase = (reference.nativeGrid.north - other.nativeGrid.north) / reference.nativeGrid.pixelHeight
    require(
        abs(columnPhase - round(columnPhase)) <= GRID_ALIGNMENT_TOLERANCE &&
            abs(rowPhase - round(rowPhase)) <= GRID_ALIGNMENT_TOLERANCE,
    ) {
        "Die Bildkacheln liegen nicht auf demselben Pixelraster; eine stille Neuberechnung wird vermieden."
    }
}

/** GeoTIFF key directory for geographic WGS 84 (EPSG:4326) with angular units in degrees. */
internal fun defaultGeoKeys(authorityCode: String?): GeoTiffCrsHeader? = if (authorityCode == "EPSG:4326") {
    GeoTiffCrsHeader(
        shortArrayOf(1, 1, 0, 4, 1024, 0, 1, 2, 1025, 0, 1, 1, 2048, 0, 1, 4326, 2054, 0, 1, 9102),
        DoubleArray(0),
        "WGS 84|",
    )
} else {
    // Any code other than EPSG:4326 gets no default key directory.
    null
}

private const val TILE_SIZE = 512 // TIFF tile dimensions must be multiples of 16.

/**
 * Four bytes per pixel gives 512 × 512 × 4 = 1,048,576 bytes per tile.
 */
private const val TILE_BYTES = TILE_SIZE * TILE_SIZE * 4

private const val DEFLATE_LEVEL = 6

private const val TIFF_COMPRESSION_DEFLATE = 8

/**
 * Classic TIFF stores offsets and byte counts as unsigned 32-bit values.
 */
private const val UINT32_MAX = 0xFFFF_FFFFL

private const val TIFF_SHORT = 3

private const val TIFF_LONG = 4

private const val TIFF_DOUBLE = 12

private const val TIFF_ASCII = 2

private const val SELECTION_EDGE_SEGMENTS = 32

private const val GRID_TOLERANCE = 1.0e-9

private const val GRID_ALIGNMENT_TOLERANCE = 1.0e-7

private const val ALIGNMENT_EPSILON = 1.0e-9
