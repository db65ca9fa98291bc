/*
 * Fetches map tile images over HTTP for a batch of tile IDs and passes each result to a receiver.
 * Every tile not already being fetched gets its own coroutine in the supplied scope, and its
 * request runs inside the per-host throttle with the configured User-Agent header. A success
 * delivers the body bytes, while a non-success status or an exception delivers null, and
 * cancellation is rethrown. A shared set of in-flight tile IDs keeps one tile from being fetched
 * twice at once.
 */
package de.zalrarix.mpmappane.maps.internal.data

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.mpmappane.maps.model.data.MapTileDataReceiver
import de.zalrarix.mpmappane.maps.model.sources.WebMapTileSource

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.isSuccess
import io.ktor.util.collections.ConcurrentSet

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Provider implementation that provides map tile data from the web
 * via the given [WebMapTileSource] map tile data source, in the zoom level range
 * of [minZoom] and [maxZoom].
 */
class WebMapTileDataProvider(
    tileSource: WebMapTileSource,
    internal val sharedClient: HttpClient,
    internal val userAgent: String,
    private val coroutineScope: CoroutineScope,
    private val throttle: PerHostRequestThrottle = PerHostRequestThrottle.shared
) : AbstractMapTileDataProvider(tileSource) {

    companion object {
        internal val log: Logger = logging()
    }

    /**
     * Shared across calls, so a tile requested again while its fetch is pending is skipped.
     */
    private val requestsInFlight = ConcurrentSet<TileID>()

    override fun dispose() {
        // Nothing to release here.
    }

    override fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>) {
        for (tileID in tileIDs) {
            // add is an atomic check-and-insert that returns false when the ID is already present.
            if (!requestsInFlight.add(tileID)) {
                continue
            }

            // The cast relies on the constructor receiving a WebMapTileSource, which the base
            // class stores as tileSource.
            val url = (tileSource as WebMapTileSource).getWebTileUrl(tileID.z, tileID.x, tileID.y)
            log.debug { "Request = '$url'" }
            coroutineScope.launch {
                try {
                    val tileData = throttle.withPermit(url) {
                        val response = sharedClient.get(url) {
                            header("User-Agent", userAgent)
                        }
                        // A status such as 404 yields null without throwing, so the receiver still
                        // gets a callback.
                        if (!response.status.isSuccess()) {
                            log.debug { "On response handling error code: ${response.status.value}" }
                            return@withPermit null
                        }
                        response.bodyAsBytes()
                    }
                    receiver.accept(tileID, requestID, tileData)
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation propagates instead of being reported as a
                    // failed tile.
                    throw e
                } catch (e: Exception) {
                    // Report the failed tile to the receiver
                    try {
                        receiver.accept(tileID, requestID, null)
                    } catch (handlerError: Exception) {
                        // A receiver that throws while handling the failure is only logged.
                        log.error(handlerError) { "On failure handling error" }
                    }
                } finally {
                    // Runs on success, failure and cancellation, so the tile can be requested
                    // again later.
                    requestsInFlight.remove(tileID)
                }
            }
        }
    }

    /**
     * @return The minimal zoom level this provider provides data for.
     */
    override val minZoom: Int
        get() = tileSource.tileScheme.minZoomLevel

    /**
     * @return The maximal zoom level this provider provides data for.
     */
    override val maxZoom: Int
        get() = tileSource.tileScheme.maxZoomLevel
}
