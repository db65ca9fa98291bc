package de.zalrarix.mpmappane.vmap.layers.tiles

import de.zalrarix.gis.proj.ProjectedBounds
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.gis.raster.Viewport
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.mpmappane.core.layers.tiles.MappingInfo
import de.zalrarix.mpmappane.core.layers.tiles.internal.MappingInfoImpl
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.maps.model.data.MapTileDataReceiver
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapLayer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The init block hands a lambda capturing this to mapTileDataManager before subclass construction
 * has finished.
 */
@Suppress("LeakingThis")
abstract class TileImageVMapLayer<I>(
    id: String,
    val mapTileDataManager: MapTileDataManager,
    val ramTileImageCache: RamTileImageCache<I>,
    val tileImagePostProcessor: TileImagePostProcessor? = null
) : AbstractVMapLayer(id), MapTileDataReceiver {

    init {
        // This overwrites any listener already set on the manager, so only the last layer built on
        // a shared manager is notified.
        mapTileDataManager.onDataChanged = {

            // If new data then delete RAM cache.
            if (it == DataChange.NEW) ramTileImageCache.clear()

            // Request a display update.
            onRedrawRequested?.invoke()
        }
    }

    /**
     * Pre-incremented on each request, so the first request sent uses ID 1.
     */
    private var requestID: Long = 0
    /**
     * Must be initialized before mappingInfo, whose initializer reads it through
     * createMappingInfo.
     */
    private var tileSchemeSettings: TileSchemeSettings = mapTileDataManager.defaultTileSchemeSettings

    protected var mappingInfo: MappingInfo = createMappingInfo()
        private set

    override fun mapStateChanged(oldMapState: MapState, newMapState: MapState) {
        super.mapStateChanged(oldMapState, newMapState)

        // Init concrete tile scheme settings for current dpi value.

        // Update tile scheme settings.
        // First reset tile scheme settings completely.
        tileSchemeSettings = mapTileDataManager.defaultTileSchemeSettings
            .withDPI(mapState.viewport.dpi)
            .withBestZoomLevel(mapState.viewport.scale, mapTileDataManager.getLevelSwitchFactor())

        // Enforce possible limitation on zoom level from tile data provider.
        tileSchemeSettings = tileSchemeSettings.withZoomLevel(
            min(
                mapTileDataManager.getMaxZoom(),
                max(mapTileDataManager.getMinZoom(), tileSchemeSettings.zoomLevel)
            )
        )

        // Rebuilt after tileSchemeSettings, because it captures the settings and viewport at
        // creation.
        mappingInfo = createMappingInfo()
    }

    private fun createMappingInfo(): MappingInfo {
        val viewport: Viewport = mapState.viewport
        val currentProjection: Projection = viewport.projection
        // Half a world pixel, e.g. 10 m per pixel gives 5.0.
        val maxDist = viewport.worldMetersPerPixel * 0.5
        return MappingInfoImpl(currentProjection, mapTileDataManager.getTileProjection(), tileSchemeSettings, maxDist, gf)
    }

    protected abstract fun imageFromBytes(tileData: ByteArray): I

    /**
     * Places an image of type [I] in this view.
     *
     * @param image A tile image that is to be placed in this view.
     * @param targetTileBoundary The target tile boundary on to which the tile image is to be placed in this view.
     *
     */
    protected abstract fun placeTileImage(image: I, targetTileBoundary: List<RasterCoordinate>)

    /**
     * Requests go out before drawing, so tiles missing now are drawn on the redraw triggered from
     * accept.
     */
    protected fun placeTileImages() {

        // Get a list of tile imageIDs covered by current area.
        val tileIDs: List<TileID> = getCoveredTileIDs(tileSchemeSettings)

        // Request tile data for tile imageIDs not found in the RAM cache.
        requestMissingTiles(tileIDs)

        // Now render what we have.
        for (tileID: TileID in tileIDs) {
            when (val image: I? = getTileImage(tileID)) {
                // If a tile is not available, then skipping that tile here might give the UI some response.
                null -> {}

                else -> {
                    // A failure on one tile is only logged at debug level, and the remaining tiles
                    // are still placed.
                    try {
                        placeTileImage(image, getTargetTileBoundary(tileID))
                    } catch (e: Exception) {
                        log.debug {
                            "Cannot place tile image for tile ID: $tileID"
                        }
                    }
                }
            }
        }
    }

    private fun requestMissingTiles(tileIDs: List<TileID>) {
        // Being a set, it sends a duplicate tile ID only once.
        val requestSet: MutableSet<TileID> = mutableSetOf()
        for (tileID: TileID in tileIDs) {
            when (ramTileImageCache.contains(tileID)) {
                true -> {}
                false -> {
                    requestSet += tileID
                }
            }
        }
        // When every tile is cached, no request is sent and requestID is not incremented.
        if (requestSet.isNotEmpty()) {
            // Create request.
            mapTileDataManager.requestTileData(this, ++requestID, requestSet)
        }
    }

    protected abstract fun getTileImageCodec(image: I): TileImageCodec<I>

    /**
     * requestID is not compared with the latest one, so responses to older requests are cached
     * too.
     */
    override fun accept(tileID: TileID, requestID: Long, tileData: ByteArray?) {
        log.debug { "requestID = $requestID, tileID = $tileID, tileData is null or empty = ${tileData == null || tileData.isEmpty()}" }
        when {

            // Nothing is cached here, so the tile is requested again on the next placeTileImages.
            tileData == null || tileData.isEmpty() -> {

                // Nothing to cache for missing tile data.
            }

            else -> {
                // Convert bytes to image.
                var image: I = imageFromBytes(tileData)

                // Process image if image processors is defined.
                if (tileImagePostProcessor != null) {
                    // image is reassigned only after processing succeeds. On any exception,
                    // including a null processedImage hitting !!, the unprocessed image is cached.
                    try {
                        val tileImageCodec: TileImageCodec<I> = getTileImageCodec(image)
                        tileImagePostProcessor.process(tileImageCodec, tileSchemeSettings, tileID)
                        image = tileImageCodec.processedImage()!!
                    } catch (e: Exception) {
                        log.error(e) { "Could not process tile image." }
                    }
                }

                // Add image to RAM cache.
                ramTileImageCache.put(tileID, image)

                // Request a display update.
                onRedrawRequested?.invoke()
            }
        }
    }

    private fun getTileImage(tileID: TileID): I? {
        return ramTileImageCache.get(tileID)
    }

    /**
     * The global (logical) tile scheme settings are used and then the values are calculated (result is a left-bounded,
     * lower and upper bounded rectangle) based on the bounds of the current geographical area.
     *
     * @param currentTileSchemeSettings The overall logical tile scheme settings; i.e. the logical bounds of the
     * coordinate system.
     * @return A list of tile IDs covering the current viewport.
     */
    @Suppress("SameParameterValue")
    private fun getCoveredTileIDs(currentTileSchemeSettings: TileSchemeSettings): List<TileID> {
        val viewport = mapState.viewport

        // Nomenclature: dll == desired lower left, dul == desired upper left, dur == desired upper right, dlr == desired lower right
        val currentProjection = viewport.projection
        val dll: ProjectedCoordinate =
            currentTileSchemeSettings.projection.toProjectedCoordinate(
                currentProjection.toGeoCoordinate(
                    viewport.worldBounds.minX,
                    viewport.worldBounds.minY
                )
            )

        val dul: ProjectedCoordinate =
            currentTileSchemeSettings.projection.toProjectedCoordinate(
                currentProjection.toGeoCoordinate(
                    viewport.worldBounds.minX,
                    viewport.worldBounds.maxY
                )
            )

        val dur: ProjectedCoordinate =
            currentTileSchemeSettings.projection.toProjectedCoordinate(
                currentProjection.toGeoCoordinate(
                    viewport.worldBounds.maxX,
                    viewport.worldBounds.maxY
                )
            )

        val dlr: ProjectedCoordinate =
            currentTileSchemeSettings.projection.toProjectedCoordinate(
                currentProjection.toGeoCoordinate(
                    viewport.worldBounds.maxX,
                    viewport.worldBounds.minY
                )
            )

        // A reprojected rectangle need not stay axis-aligned, so all four corners are transformed
        // and enclosed by their min/max box.
        val minX = min(dll.x, dul.x)
        val maxX = max(dlr.x, dur.x)
        val minY = min(dll.y, dlr.y)
        val maxY = max(dul.y, dur.y)

        // Get a list of tile IDs
        return currentTileSchemeSettings.getTileIDs(minX, minY, abs(maxX - minX), abs(maxY - minY))
    }

    private fun getTargetTileBoundary(tileID: TileID): List<RasterCoordinate> {
        val viewport: Viewport = this.mapState.viewport
        // Calc target tile area.
        val nativeTileBounds: ProjectedBounds = tileSchemeSettings.getTileBounds(tileID)

        // Nomenclature: dll == desired lower left, dul == desired upper left, dur == desired upper right, dlr == desired lower right
        val dll: RasterCoordinate =
            viewport.toDisplayCoordinate(
                tileSchemeSettings.projection.toGeoCoordinate(
                    nativeTileBounds.minX,
                    nativeTileBounds.minY
                )
            )

        val dul: RasterCoordinate =
            viewport.toDisplayCoordinate(
                tileSchemeSettings.projection.toGeoCoordinate(
                    nativeTileBounds.minX,
                    nativeTileBounds.maxY
                )
            )

        val dur: RasterCoordinate =
            viewport.toDisplayCoordinate(
                tileSchemeSettings.projection.toGeoCoordinate(
                    nativeTileBounds.maxX,
                    nativeTileBounds.maxY
                )
            )

        val dlr: RasterCoordinate =
            viewport.toDisplayCoordinate(
                tileSchemeSettings.projection.toGeoCoordinate(
                    nativeTileBounds.maxX,
                    nativeTileBounds.minY
                )
            )

        // Display coordinates in the order lower left, upper left, upper right, lower right, as
        // placeTileImage receives them.
        val coordinates: Array<RasterCoordinate> = arrayOf(dll, dul, dur, dlr)
        return coordinates.asList()
    }
}
