/*
 * Keeps the tile views of one tile source in step with the viewport. Under the object lock, update
 * picks the zoom level for the viewport's scale and dpi, clamped to the provider's range, and
 * hands the new mapping to the view manager. It then drops the views outside the covered tiles and
 * requests the covered tiles that have neither a view nor an open request; the request is sent
 * once the lock is released. accept decodes and post-processes data outside the lock and then adds
 * the view only if the tile is still wanted, so late replies for tiles left behind are dropped.
 * wanted and pending are read and changed only under the lock.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.raster.Viewport
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.internal.MappingInfoImpl
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor
import de.zalrarix.mpmappane.maps.model.MapTileDataProviderFactory
import de.zalrarix.mpmappane.maps.model.data.MapTileDataProvider
import de.zalrarix.mpmappane.maps.model.data.MapTileDataReceiver
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource
import kotlin.math.max
import kotlin.math.min

/**
 * Loads the tiles of one [tileSource] that cover the viewport and hands their images, as views, to
 * the [textureViewManager]. [update] is called with each new viewport; tile data arrives through
 * [accept], possibly on another thread.
 */
abstract class AbstractTileManager<I>(
    val tileSource: MapTileSource,
    mapTileDataProviderFactory: MapTileDataProviderFactory,
    val textureViewManager: AbstractTileTextureViewManager<*>,
    val gf: GeometryFactoryExt
) : MapTileDataReceiver {

    /**
     * Null when the factory gives no provider for the source; then no tiles are requested and the
     * zoom level is not clamped.
     */
    private val mapTileDataProvider: MapTileDataProvider? = mapTileDataProviderFactory.getMapTileDataProvider(tileSource)

    var tileImagePostProcessor: TileImagePostProcessor? = null

    /** Called after a tile view was added, e.g. to request a redraw. */
    var onTilesChanged: (() -> Unit)? = null

    /**
     * Tile width and height in pixels are the nominal size times the integer render scale, e.g.
     * nominal 256 at scale 2 gives 512.
     */
    private val defaultTileSchemeSettings = TileSchemeSettings(
        tileSource.tileScheme,
        tileSource.tileProjection,
        tileSource.nominalTileSize * tileSource.intRenderScale,
        tileSource.nominalTileSize * tileSource.intRenderScale
    )

    var tileSchemeSettings: TileSchemeSettings = defaultTileSchemeSettings
        private set

    /**
     * Grows by one for each batch that is sent, so every batch gets its own ID.
     */
    private var requestID = 0L
    /**
     * Tiles requested whose reply has not arrived yet; they are not requested again on the next
     * update.
     */
    private val pending = mutableSetOf<TileID>()
    private var wanted: Set<TileID> = emptySet()

    /** Decodes tile data in [format] (a MIME type); null when the format is not shown as an image. */
    protected abstract fun doCreateImage(tileContentBytes: ByteArray, tileSize: Int, format: String): I?

    protected abstract fun getTileImageCodec(image: I): TileImageCodec<I>

    fun update(viewport: Viewport) {
        val requests: Set<TileID>
        synchronized(this) {
            var settings = defaultTileSchemeSettings
                .withDPI(viewport.dpi)
                .withBestZoomLevel(viewport.scale, tileSource.levelSwitchFactor)
            val provider = mapTileDataProvider
            if (provider != null) {
                // Example: a best level of 18 with a provider range of 0..15 becomes 15, and a
                // best level of 0 with a minimum of 3 becomes 3.
                settings = settings.withZoomLevel(min(provider.maxZoom, max(provider.minZoom, settings.zoomLevel)))
            }
            tileSchemeSettings = settings
            textureViewManager.setMapping(
                MappingInfoImpl(viewport.projection, tileSource.tileProjection, settings, viewport.worldMetersPerPixel * 0.5, gf)
            )
            wanted = coveredTileIDs(viewport, settings).toSet()
            textureViewManager.retainOnly(wanted)
            // A pending tile that drops out of view is forgotten and will be requested anew if it
            // comes back.
            pending.retainAll(wanted)
            requests = wanted.filter { !textureViewManager.contains(it) && it !in pending }.toSet()
            pending += requests
        }
        // The provider is called after the lock is released, so the lock is not held during the
        // request.
        if (requests.isNotEmpty()) mapTileDataProvider?.requestTileData(this, ++requestID, requests)
    }

    override fun accept(tileID: TileID, requestID: Long, tileData: ByteArray?) {
        synchronized(this) {
            pending -= tileID
            // The tile leaves pending even when its reply is dropped.
            if (tileID !in wanted) return
        }
        // Null or empty data marks the tile missing, so double buffering no longer waits for it.
        if (tileData == null || tileData.isEmpty()) return textureViewManager.markMissing(tileID)
        // Decoded at the tile width in pixels; a format that cannot be shown also marks the tile
        // missing.
        var image: I = doCreateImage(tileData, tileSchemeSettings.tileWidthPixels, tileSource.format)
            ?: return textureViewManager.markMissing(tileID)
        tileImagePostProcessor?.let { processor ->
            val codec = getTileImageCodec(image)
            processor.process(codec, tileSchemeSettings, tileID)
            // When the codec gives no processed image, the decoded one is kept.
            image = codec.processedImage() ?: image
        }
        synchronized(this) {
            // Checked again because update may have changed wanted while the image was decoded.
            if (tileID !in wanted) return
            textureViewManager.add(tileID, image as Any)
        }
        onTilesChanged?.invoke()
    }

    /**
     * Stops the provider first, then removes every view.
     */
    fun dispose() {
        mapTileDataProvider?.dispose()
        textureViewManager.clear()
    }

    /** The tiles covering the box around the viewport's corners, taken into the tile projection. */
    private fun coveredTileIDs(viewport: Viewport, settings: TileSchemeSettings): List<TileID> {
        // The viewport's box is taken into the tile projection as the box around its reprojected
        // corners, so tiles near a curved edge are still covered.
        val box = viewport.worldBounds.reprojectedBox(viewport.projection, settings.projection)
        return settings.getTileIDs(box.minX, box.minY, box.width, box.height)
    }
}
