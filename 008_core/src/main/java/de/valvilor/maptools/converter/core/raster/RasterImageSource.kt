/*
 * Samples ARGB colors from a GeoTIFF, either by WGS84 longitude and latitude or by native CRS
 * coordinates. Apache SIS opens the store to supply the grid geometry and spatial reference, and a
 * separate ImageIO reader decodes pixels in blocks of up to 512 by 512 cells when they are first
 * needed. A sample is projected into the source CRS, then mapped through the inverse grid-to-CRS
 * transform to a rounded column and row, then looked up in the window that holds that cell.
 * Decoded windows are kept in a shared least-recently-used map sized from the cache byte budget,
 * and each thread also keeps the last window it used.
 */
package de.valvilor.maptools.converter.core.raster

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.RasterImageMetadata
import de.valvilor.maptools.converter.core.elevation.Coordinate2D
import de.valvilor.maptools.converter.core.elevation.GeoTiffCrsHeader
import de.valvilor.maptools.converter.core.elevation.requireDeferredTileLoading
import de.valvilor.maptools.converter.core.elevation.resolveGeoTiffSpatialReference
import de.valvilor.maptools.converter.core.elevation.ResolvedGeoTiffSpatialReference

import java.awt.Rectangle
import java.io.Closeable
import java.nio.file.Path

import javax.imageio.ImageIO
import javax.imageio.ImageReader
import javax.imageio.stream.ImageInputStream

import kotlin.math.roundToInt

import org.apache.sis.coverage.grid.GridExtent
import org.apache.sis.coverage.grid.GridGeometry
import org.apache.sis.storage.Aggregate
import org.apache.sis.storage.DataStore
import org.apache.sis.storage.DataStores
import org.apache.sis.storage.GridCoverageResource
import org.opengis.referencing.operation.MathTransform

private const val WINDOW_SIZE = 512L
private const val ESTIMATED_WINDOW_BYTES = 2_097_152L
private const val MIN_CACHED_WINDOWS = 8
private const val MAX_CACHED_WINDOWS = 256

internal fun GeoBounds.containsCoordinate(longitude: Double, latitude: Double): Boolean =
    longitude in west..east && latitude in south..north

internal class RasterImageSource(
    path: Path,
    metadata: RasterImageMetadata,
    rasterCacheBytes: Long,
) : Closeable {
    val bounds: GeoBounds = metadata.bounds
    /**
     * The span between west and east divided by the column count. For example, bounds from 10 to
     * 12 over 1000 columns give 0.002 per column.
     */
    val longitudeStep: Double = (bounds.east - bounds.west) / metadata.width
    val latitudeStep: Double = (bounds.north - bounds.south) / metadata.height
    val resolutionMeters: Double? = metadata.resolutionMeters
    val coordinateReferenceSystem: String = metadata.coordinateReferenceSystem

    private val store: DataStore = DataStores.open(path.toFile())
    /**
     * Uses the store itself if it is a coverage, otherwise the first coverage component of an
     * aggregate. If there is neither, the store is closed before the error so the file is not left
     * open.
     */
    private val resource: GridCoverageResource =
        store as? GridCoverageResource
            ?: (store as? Aggregate)?.components()?.filterIsInstance<GridCoverageResource>()?.firstOrNull()
            ?: run { store.close(); error("Die GeoTIFF-Datei enthält kein Bildraster.") }
    private val geometry: GridGeometry = resource.getGridGeometry()
    private val extent: GridExtent = geometry.getExtent()
    private val spatialReference: ResolvedGeoTiffSpatialReference =
        resolveGeoTiffSpatialReference(path, geometry)
    val nativeGrid: NativeRasterGrid =
        NativeRasterGrid.from(
            gridToCrs = spatialReference.gridToCrs,
            lowX = extent.getLow(0),
            lowY = extent.getLow(1),
            highX = extent.getHigh(0),
            highY = extent.getHigh(1),
        )
    val authorityCode: String? = spatialReference.crs.authorityCode
    val crsHeader: GeoTiffCrsHeader? = spatialReference.crs.header
    /**
     * Maps native CRS coordinates back to fractional grid column and row values.
     */
    private val sourceToGrid: MathTransform = spatialReference.gridToCrs.inverse()
    /**
     * close() cannot be used yet because later properties are still uninitialized, so each failure
     * path closes only what has already been opened.
     */
    private val imageInput: ImageInputStream =
        ImageIO.createImageInputStream(path.toFile())
            ?: run { store.close(); throw IllegalArgumentException("Die TIFF-Datei kann nicht als Bild geöffnet werden.") }
    private val imageReader: ImageReader =
        ImageIO.getImageReaders(imageInput).asSequence().firstOrNull()
            ?: run {
                imageInput.close()
                store.close()
                error("Für die TIFF-Bildkomprimierung ist kein Decoder verfügbar.")
            }
    /**
     * For example, a 64 MiB budget divided by 2 MiB gives 32 windows. A budget below 16 MiB is
     * raised to 8 windows, and one above 512 MiB is capped at 256.
     */
    private val maximumCachedWindows: Int =
        (rasterCacheBytes / ESTIMATED_WINDOW_BYTES)
            .coerceIn(MIN_CACHED_WINDOWS.toLong(), MAX_CACHED_WINDOWS.toLong())
            .toInt()

    // Access-ordered map that evicts the least recently used window once the limit is exceeded.
    private val windows =
        object : LinkedHashMap<Long, RasterImageWindow>(maximumCachedWindows, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, RasterImageWindow>?): Boolean =
                size > maximumCachedWindows
        }
    private val imageReadLock = Any()
    private val threadWindow = ThreadLocal<ThreadRasterImageWindow?>()

    /**
     * Every resource exists at this point, so a failure calls the full close() before rethrowing.
     */
    init {
        try {
            imageReader.setInput(imageInput)
            requireDeferredTileLoading(resource)
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    fun sampleArgb(longitude: Double, latitude: Double): Int? {
        val source = spatialReference.crs.wgs84ToSource.transform(longitude, latitude)
        return sampleArgbNative(source.x, source.y)
    }

    /**
     * Returns null for points outside the native grid or the extent, and for pixels whose alpha is
     * zero.
     */
    fun sampleArgbNative(x: Double, y: Double): Int? {
        if (!nativeGrid.contains(x, y)) return null
        val gridCoordinates = doubleArrayOf(x, y)
        val transformedGrid = DoubleArray(2)
        sourceToGrid.transform(gridCoordinates, 0, transformedGrid, 0, 1)
        // Rounding picks the nearest cell, so a grid value of 3.6 becomes column 4.
        val column = transformedGrid[0].roundToInt().toLong()
        val row = transformedGrid[1].roundToInt().toLong()
        if (!extent.contains(column, row)) return null
        val window = rasterWindow(column, row)
        // Converts the absolute cell into raster coordinates, which start at raster.minX and minY
        // rather than at the extent's low corner.
        val imageX = window.raster.minX + (column - window.extent.getLow(0)).toInt()
        val imageY = window.raster.minY + (row - window.extent.getLow(1)).toInt()
        if (imageX !in window.raster.minX until window.raster.minX + window.raster.width ||
            imageY !in window.raster.minY until window.raster.minY + window.raster.height
        ) {
            return null
        }
        val elements = window.raster.getDataElements(imageX, imageY, null)
        val argb = window.colorModel.getRGB(elements)
        // Alpha is held in the top 8 bits. The unsigned shift keeps an opaque pixel, whose Int
        // value is negative, above zero.
        return if (argb ushr 24 != 0) argb else null
    }

    fun nativeToWgs84(x: Double, y: Double): Coordinate2D =
        spatialReference.crs.sourceToWgs84.transform(x, y)

    fun wgs84ToNative(longitude: Double, latitude: Double): Coordinate2D =
        spatialReference.crs.wgs84ToSource.transform(longitude, latitude)

    private fun rasterWindow(column: Long, row: Long): RasterImageWindow {
        // For example, with an extent low of 0, column 1300 falls in window column 2, which covers
        // cells 1024 to 1535.
        val windowColumn = (column - extent.getLow(0)) / WINDOW_SIZE
        val windowRow = (row - extent.getLow(1)) / WINDOW_SIZE
        // Window row in the upper 32 bits, window column in the lower 32 bits.
        val key = (windowRow shl 32) xor (windowColumn and 0xffff_ffffL)
        // If this thread asks again for the window it used last, the result comes from the
        // thread-local slot without taking any lock.
        threadWindow.get()?.takeIf { it.key == key }?.let { return it.window }
        synchronized(windows) {
            windows[key]
        }?.let { cached ->
            threadWindow.set(ThreadRasterImageWindow(key, cached))
            return cached
        }
        // The single ImageReader is shared, so decoding is serialized. The map is checked again
        // inside the lock so that a window another thread loaded meanwhile is reused instead of
        // being decoded twice.
        val loaded = synchronized(imageReadLock) {
            synchronized(windows) { windows[key] }?.let { return@synchronized it }
            val lowX = extent.getLow(0) + windowColumn * WINDOW_SIZE
            val lowY = extent.getLow(1) + windowRow * WINDOW_SIZE
            // The last window is clipped to the extent. For example, a high of 1199 with lowX 1024
            // gives highX 1199 and a width of 176.
            val highX = minOf(extent.getHigh(0), lowX + WINDOW_SIZE - 1L)
            val highY = minOf(extent.getHigh(1), lowY + WINDOW_SIZE - 1L)
            val requestedExtent = extent.withRange(0, lowX, highX).withRange(1, lowY, highY)
            val readParam = imageReader.defaultReadParam.apply {
                // The reader's source region is measured from the image origin, so the extent's
                // low corner is subtracted.
                setSourceRegion(
                    Rectangle(
                        (lowX - extent.getLow(0)).toInt(),
                        (lowY - extent.getLow(1)).toInt(),
                        (highX - lowX + 1).toInt(),
                        (highY - lowY + 1).toInt(),
                    ),
                )
            }
            val image = imageReader.read(0, readParam)
            RasterImageWindow(
                extent = requestedExtent,
                raster = image.raster,
                colorModel = image.colorModel
                    ?: throw IllegalArgumentException("Das Bildraster besitzt kein unterstütztes Farbmodell."),
            ).also { newWindow -> synchronized(windows) { windows[key] = newWindow } }
        }
        threadWindow.set(ThreadRasterImageWindow(key, loaded))
        return loaded
    }

    /**
     * The thread-local removal clears only the calling thread's slot. After that, the cache is
     * emptied, then the reader, stream and store are released.
     */
    override fun close() {
        threadWindow.remove()
        synchronized(windows) { windows.clear() }
        imageReader.dispose()
        imageInput.close()
        store.close()
    }
}
