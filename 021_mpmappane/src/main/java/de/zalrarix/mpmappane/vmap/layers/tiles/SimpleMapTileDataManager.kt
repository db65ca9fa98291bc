/*
 * Serves tile metadata from a MapTileSource and forwards tile requests to a provider chosen by the
 * source's type. A LocalMapTileSource gets a LocalMapTileDataProvider; any other source gets a
 * WebMapTileDataProvider that shares the HTTP client, user agent and coroutine scope. Most
 * metadata getters read the current tileSource, while the zoom limits come from the current
 * provider. setRenderScale can replace both the source and the provider, so dispose releases
 * whichever provider is current at that time.
 */
package de.zalrarix.mpmappane.vmap.layers.tiles

import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileScheme
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.mpmappane.maps.internal.data.LocalMapTileDataProvider
import de.zalrarix.mpmappane.maps.internal.data.WebMapTileDataProvider
import de.zalrarix.mpmappane.maps.model.data.MapTileDataProvider
import de.zalrarix.mpmappane.maps.model.data.MapTileDataReceiver
import de.zalrarix.mpmappane.maps.model.sources.LocalMapTileSource
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource
import de.zalrarix.mpmappane.maps.model.sources.WebMapTileSource

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope

/**
 * The data manager is either able to read from the local file system (depending
 * on the type of the map tile source) or can pass on requests to a web server
 * (again, depending on the type of the [MapTileSource]).
 *
 */
class SimpleMapTileDataManager(
    private val sharedClient: HttpClient,
    private val userAgent: String,
    private var tileSource: MapTileSource,
    private val coroutineScope: CoroutineScope
) : MapTileDataManager {

    override fun getTileProjection(): Projection {
        return tileSource.tileProjection
    }

    override fun getTileScheme(): TileScheme {
        return tileSource.tileScheme
    }

    override var onDataChanged: ((DataChange) -> Unit)? = null

    override fun getNominalTileSize(): Int {
        return tileSource.nominalTileSize
    }

    override fun getIntRenderScale(): Int {
        return tileSource.intRenderScale
    }

    override fun getLevelSwitchFactor(): Double {
        return tileSource.levelSwitchFactor
    }
    /**
     * This is computed once from the initial source, and setRenderScale does not rebuild it. Both
     * size arguments are the nominal size times the integer render scale; for example, 256 × 2
     * gives 512.
     */
    override val defaultTileSchemeSettings: TileSchemeSettings =
        TileSchemeSettings(
            tileSource.tileScheme,
            tileSource.tileProjection,
            tileSource.nominalTileSize * tileSource.intRenderScale,
            tileSource.nominalTileSize * tileSource.intRenderScale
        )

    /**
     * The zoom bounds follow the current provider, not tileSource directly.
     */
    override fun getMinZoom(): Int {
        return mapTileDataProvider.minZoom
    }

    override fun getMaxZoom(): Int {
        return mapTileDataProvider.maxZoom
    }

    override fun getAttribution(): String {
        return tileSource.attribution
    }

    override fun getTileDataFormat(): String {
        return tileSource.format
    }

    /**
     * setRenderScale recreates this whenever the source instance changes.
     */
    private var mapTileDataProvider: MapTileDataProvider = createMapTileDataProvider()

    private fun createMapTileDataProvider(): MapTileDataProvider {
        // Any source that is not local must be a WebMapTileSource, or the cast below throws a
        // ClassCastException.
        return if (tileSource is LocalMapTileSource) {
            LocalMapTileDataProvider(tileSource as LocalMapTileSource)
        } else {
            WebMapTileDataProvider(tileSource as WebMapTileSource, sharedClient, userAgent, coroutineScope)
        }
    }

    override fun requestTileData(
        receiver: MapTileDataReceiver,
        requestID: Long,
        tileIDs: Set<TileID>
    ) {
        log.debug { "tileSourceClass: ${tileSource::class.simpleName}, tileSource: ${tileSource.id}, requestID: $requestID, tileIDs: $tileIDs" }

        // Just pass through the request to the provider.
        mapTileDataProvider.requestTileData(receiver, requestID, tileIDs)
    }

    override fun setRenderScale(renderScale: Double) {
        val newTileSource: MapTileSource = tileSource.withRenderScale(renderScale)
        // This is a reference comparison. If withRenderScale returns the same instance, the
        // provider and the listener are left untouched.
        if (tileSource !== newTileSource) {
            tileSource = newTileSource
            val oldMapTileDataProvider: MapTileDataProvider = mapTileDataProvider
            // The new provider is installed before the old one is disposed. DataChange.NEW is sent
            // only after both steps, so a listener that reacts by requesting tiles reaches the new
            // provider.
            mapTileDataProvider = createMapTileDataProvider()
            oldMapTileDataProvider.dispose()
            onDataChanged?.invoke(DataChange.NEW)
        }
    }

    /**
     * Providers replaced earlier were already disposed in setRenderScale, so only the current one
     * is left to release.
     */
    override fun dispose() {
        mapTileDataProvider.dispose()
    }

}
