/*
 * Serves elevation samples from a GeoTIFF opened through Apache SIS. Each WGS84 point is projected
 * into the file's source CRS, then turned into a grid cell by rounding. Once preparePreview has
 * installed a subsampled preview raster, samples come from it. Until then they come from
 * fixed-size windows that are read on demand, kept in an LRU map, and shortcut per thread by the
 * last window used. Reads from the SIS resource are serialized on one lock, and the window map is
 * guarded by its own lock. No-data and non-finite values become null. close clears the cache and
 * closes the store.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.ElevationMetadata
import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.apache.sis.coverage.grid.GridExtent
import org.apache.sis.coverage.grid.GridGeometry
import org.apache.sis.coverage.grid.PixelInCell
import org.apache.sis.storage.Aggregate
import org.apache.sis.storage.DataStore
import org.apache.sis.storage.DataStores
import org.apache.sis.storage.GridCoverageResource

internal class GeoTiffElevationSource(
    path: Path,
    metadata: ElevationMetadata,
    rasterCacheBytes: Long,
) : ElevationSource {
    override val bounds: GeoBounds = metadata.bounds
    private val store: DataStore = DataStores.open(path.toFile())
    /**
     * The first GridCoverageResource among the aggregate's components is used; a store that is not
     * an Aggregate, or has no such component, makes construction fail with error.
     */
    private val resource = (store as? Aggregate)?.components()
        ?.filterIsInstance<GridCoverageResource>()
        ?.firstOrNull()
        ?: error("Die GeoTIFF-Datei enthält kein Höhenraster.")
    init {
        // Properties initialize in declaration order, so this check runs before geometry, extent
        // or any grid is derived from the resource.
        requireDeferredTileLoading(resource)
    }
    private val geometry: GridGeometry = resource.gridGeometry
    private val extent: GridExtent = geometry.extent
    private val spatialReference = resolveGeoTiffSpatialReference(path, geometry)
    val nativeGrid: NativeElevationGrid = NativeElevationGrid.from(
        spatialReference.gridToCrs,
        extent.getLow(0),
        extent.getLow(1),
        extent.getHigh(0),
        extent.getHigh(1),
    )
    val authorityCode: String? = spatialReference.crs.authorityCode
    val crsHeader: GeoTiffCrsHeader? = spatialReference.crs.header
    /**
     * Maps source CRS coordinates to fractional grid coordinates; sampleNative and gridExtent
     * round or floor/ceil these to cell indices.
     */
    private val sourceToGrid = spatialReference.gridToCrs.inverse()
    private val declaredNoData = metadata.noDataValue
    private val additionalNoDataValues = metadata.noDataCorrection?.additionalNoDataValues ?: emptyList()
    /**
     * Atomic because sampleNative can run on several threads; it counts only samples dropped for
     * matching an additional no-data value.
     */
    private val ignoredOutputSamples = AtomicLong()
    private val sourceFileName = path.fileName.toString()
    /**
     * The byte budget is divided by the estimated window size and clamped. For example, a budget
     * of ten times the estimate keeps ten windows, unless that falls outside the minimum and
     * maximum.
     */
    private val maximumCachedWindows = (rasterCacheBytes / ESTIMATED_GEOTIFF_WINDOW_BYTES)
        .coerceIn(MIN_CACHED_GEOTIFF_WINDOWS.toLong(), MAX_CACHED_GEOTIFF_WINDOWS.toLong())
        .toInt()

    // Access-ordered map that drops the least recently used window once the limit is exceeded.
    private val rasterWindows = object : LinkedHashMap<Long, GeoTiffRasterWindow>(maximumCachedWindows, 0.75f, true) {
        // Called after each put; returning true evicts the least recently used entry. Because
        // access order is on, reads reorder the map too, so every get must also hold the map's
        // lock.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, GeoTiffRasterWindow>?): Boolean =
            size > maximumCachedWindows
    }
    /**
     * Serializes all resource.read calls, from both preparePreview and rasterWindow.
     */
    private val resourceReadLock = Any()
    /**
     * Remembers the last window each thread used, so runs of nearby samples skip both locks.
     */
    private val threadWindow = ThreadLocal<GeoTiffThreadWindow>()
    /**
     * Volatile so that a preview installed by preparePreview becomes visible to sampling threads.
     */
    @Volatile
    private var previewRaster: GeoTiffPreviewRaster? = null
    /**
     * Takes the coarser of the two axes; 1° over 3600 columns and 0.5° over 3600 rows gives
     * max(1/3600, 1/7200) = 1/3600.
     */
    override val cellSizeDegrees: Double = max(
        (bounds.east - bounds.west) / extent.getSize(0),
        (bounds.north - bounds.south) / extent.getSize(1),
    )

    override fun sample(longitude: Double, latitude: Double): Double? {
        val sourceCoordinate = spatialReference.crs.wgs84ToSource.transform(longitude, latitude)
        return sampleNative(sourceCoordinate.x, sourceCoordinate.y)
    }

    fun sampleNative(x: Double, y: Double): Double? {
        if (!nativeGrid.contains(x, y)) {
            return null
        }
        // Read once into a local, so the transform and the raster below come from the same preview
        // even if another is installed meanwhile.
        val preview = previewRaster
        val sourceToGrid = preview?.sourceToGrid ?: this.sourceToGrid
        val grid = sourceToGrid.transformCoordinate(x, y)
        // Nearest-cell rounding: grid x 10.4 gives column 10, and 10.5 gives 11.
        val column = grid.x.roundToInt().toLong()
        val row = grid.y.roundToInt().toLong()
        val value = if (preview != null) {
            if (!preview.extent.contains(column, row)) {
                return null
            }
            // The rendered raster's pixel origin is minX/minY, not the grid low, so the offset
            // from the extent low is added to it.
            val imageX = preview.raster.minX + (column - preview.extent.getLow(0)).toInt()
            val imageY = preview.raster.minY + (row - preview.extent.getLow(1)).toInt()
            // Returns null instead of indexing past the rendered raster when it covers fewer
            // pixels than its extent.
            if (imageX !in preview.raster.minX until preview.raster.minX + preview.raster.width ||
                imageY !in preview.raster.minY until preview.raster.minY + preview.raster.height
            ) {
                return null
            }
            preview.raster.getSampleDouble(imageX, imageY, 0)
        } else {
            if (!extent.contains(column, row)) {
                return null
            }
            val window = rasterWindow(column, row)
            val imageX = window.raster.minX + (column - window.extent.getLow(0)).toInt()
            val imageY = window.raster.minY + (row - window.extent.getLow(1)).toInt()
            window.raster.getSampleDouble(imageX, imageY, 0)
        }
        // Additional no-data values are checked first, with exact equality, and only they are
        // counted. The declared no-data value, NaN and infinities also yield null but are not
        // counted.
        return if (additionalNoDataValues.any { noData -> value == noData }) {
            ignoredOutputSamples.incrementAndGet()
            null
        } else {
            value.takeIf { it.isFinite() && (declaredNoData == null || it != declaredNoData) }
        }
    }

    fun nativeToWgs84(x: Double, y: Double): Coordinate2D =
        spatialReference.crs.sourceToWgs84.transform(x, y)
    fun wgs84ToNative(longitude: Double, latitude: Double): Coordinate2D =
        spatialReference.crs.wgs84ToSource.transform(longitude, latitude)
    /**
     * A declared value that is infinite, NaN or outside the Float range, such as 1e40, falls back
     * to the default.
     */
    fun outputNoData(): Float = declaredNoData
        ?.takeIf { it.isFinite() && it >= -Float.MAX_VALUE && it <= Float.MAX_VALUE }
        ?.toFloat()
        ?: DEFAULT_GEOTIFF_NO_DATA

    override fun preparePreview(requestedBounds: GeoBounds, width: Int, height: Int) {
        // With an external world file no preview is built, and sampling keeps using windows.
        if (spatialReference.usesExternalWorldFile) {
            return
        }
        // With no overlap, any preview already installed stays in place.
        val relevantBounds = intersectBounds(bounds, requestedBounds) ?: return
        val requestedExtent = gridExtent(relevantBounds)
        // The pixel budget scales with the overlapping share of the requested span: width 800 with
        // half the span overlapping gives 400, clamped to 2..width.
        val targetWidth = ceil(
            width * (relevantBounds.east - relevantBounds.west) /
                (requestedBounds.east - requestedBounds.west),
        ).toLong().coerceIn(2, width.toLong())
        val targetHeight = ceil(
            height * (relevantBounds.north - relevantBounds.south) /
                (requestedBounds.north - requestedBounds.south),
        ).toLong().coerceIn(2, height.toLong())
        // Cells per output pixel, rounded up: 10000 columns for 400 pixels gives a step of 25.
        val subsamplingX = ceil(requestedExtent.getSize(0).toDouble() / targetWidth)
            .toLong()
            .coerceAtLeast(1)
        val subsamplingY = ceil(requestedExtent.getSize(1).toDouble() / targetHeight)
            .toLong()
            .coerceAtLeast(1)
        val requestedDomain = geometry.derive()
            .subgrid(requestedExtent, subsamplingX, subsamplingY)
            .build()
        val raster = synchronized(resourceReadLock) {
            val coverage = resource.read(requestedDomain, *intArrayOf(0))
                .forConvertedValues(true)
            GeoTiffPreviewRaster(
                extent = coverage.gridGeometry.extent,
                sourceToGrid = coverage.gridGeometry.getGridToCRS(PixelInCell.CELL_CENTER).inverse(),
                raster = coverage.render(null).data,
            )
        }
        // Assigned only after the read completes, so samplers switch from windows to a complete
        // preview in one step.
        previewRaster = raster
    }

    override fun noDataCorrectionReport(): ElevationNoDataCorrectionReport? =
        additionalNoDataValues.takeIf { it.isNotEmpty() }?.let { values ->
            ElevationNoDataCorrectionReport(
                sourceFileName,
                declaredNoData,
                values,
                ignoredOutputSamples.get(),
            )
        }

    private fun rasterWindow(column: Long, row: Long): GeoTiffRasterWindow {
        // Window indices count from the extent's low edge; a column 2.5 window sizes past it falls
        // in window 2.
        val windowColumn = (column - extent.getLow(0)) / GEOTIFF_WINDOW_SIZE
        val windowRow = (row - extent.getLow(1)) / GEOTIFF_WINDOW_SIZE
        // Row in the upper 32 bits, column in the lower 32 bits.
        val key = (windowRow shl 32) xor (windowColumn and 0xFFFF_FFFFL)
        // Lock-free fast path for repeated hits on this thread's last window.
        threadWindow.get()
            ?.takeIf { it.key == key }
            ?.let { return it.window }
        // The second level is the shared LRU map; a hit there also becomes this thread's window.
        synchronized(rasterWindows) { rasterWindows[key] }?.let { cached ->
            threadWindow.set(GeoTiffThreadWindow(key, cached))
            return cached
        }
        return synchronized(resourceReadLock) {
            // Re-checked under the read lock, because another thread may have loaded this window
            // while this one waited, so no window is read twice.
            synchronized(rasterWindows) { rasterWindows[key] }?.also { cached ->
                threadWindow.set(GeoTiffThreadWindow(key, cached))
                return@synchronized cached
            }
            val windowStartX = extent.getLow(0) + windowColumn * GEOTIFF_WINDOW_SIZE
            val windowStartY = extent.getLow(1) + windowRow * GEOTIFF_WINDOW_SIZE
            // The ends are inclusive and clipped to the extent's high index, so the last window in
            // a row or column may be smaller.
            val windowEndX = min(
                extent.getHigh(0),
                windowStartX + GEOTIFF_WINDOW_SIZE - 1,
            )
            val windowEndY = min(
                extent.getHigh(1),
                windowStartY + GEOTIFF_WINDOW_SIZE - 1,
            )
            val requestedExtent = extent
                .withRange(0, windowStartX, windowEndX)
                .withRange(1, windowStartY, windowEndY)
            val requestedDomain = geometry.derive()
                .subgrid(requestedExtent)
                .build()
            // Reads band 0 only, with converted (scaled and offset) sample values.
            val coverage = resource.read(requestedDomain, *intArrayOf(0))
                .forConvertedValues(true)
            val window = GeoTiffRasterWindow(
                extent = coverage.gridGeometry.extent,
                raster = coverage.render(null).data,
            )
            // The put may evict the least recently used window.
            synchronized(rasterWindows) { rasterWindows[key] = window }
            threadWindow.set(GeoTiffThreadWindow(key, window))
            window
        }
    }

    /**
     * Samples a 5×5 lattice of WGS84 points, because projected edges need not stay straight, and
     * takes the min/max of their grid coordinates. The bounds are then floored and ceiled outward
     * and clamped to the file's extent.
     */
    private fun gridExtent(requestedBounds: GeoBounds): GridExtent {
        var minimumColumn = Double.POSITIVE_INFINITY
        var minimumRow = Double.POSITIVE_INFINITY
        var maximumColumn = Double.NEGATIVE_INFINITY
        var maximumRow = Double.NEGATIVE_INFINITY
        repeat(5) { verticalIndex ->
            val latitude = requestedBounds.south +
                verticalIndex / 4.0 * (requestedBounds.north - requestedBounds.south)
            repeat(5) { horizontalIndex ->
                val longitude = requestedBounds.west +
                    horizontalIndex / 4.0 * (requestedBounds.east - requestedBounds.west)
                val sourceCoordinate = spatialReference.crs.wgs84ToSource
                    .transform(longitude, latitude)
                val grid = sourceToGrid.transformCoordinate(
                    sourceCoordinate.x,
                    sourceCoordinate.y,
                )
                minimumColumn = minOf(minimumColumn, grid.x)
                minimumRow = minOf(minimumRow, grid.y)
                maximumColumn = maxOf(maximumColumn, grid.x)
                maximumRow = maxOf(maximumRow, grid.y)
            }
        }
        val lowX = floor(minimumColumn).toLong()
            .coerceIn(extent.getLow(0), extent.getHigh(0))
        val lowY = floor(minimumRow).toLong()
            .coerceIn(extent.getLow(1), extent.getHigh(1))
        // The high bound is clamped to at least the low bound, so the extent is never inverted
        // even when the bounds lie beyond the grid.
        val highX = ceil(maximumColumn).toLong()
            .coerceIn(lowX, extent.getHigh(0))
        val highY = ceil(maximumRow).toLong()
            .coerceIn(lowY, extent.getHigh(1))
        return extent
            .withRange(0, lowX, highX)
            .withRange(1, lowY, highY)
    }

    override fun close() {
        // Clears only the calling thread's cached window; other threads keep their references.
        threadWindow.remove()
        synchronized(rasterWindows) { rasterWindows.clear() }
        store.close()
    }
}
