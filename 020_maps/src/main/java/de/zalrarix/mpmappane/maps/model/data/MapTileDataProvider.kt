/*
 * Declares a provider that fetches bytes for sets of tile IDs and passes the results to a
 * MapTileDataReceiver.
 */
package de.zalrarix.mpmappane.maps.model.data

import de.zalrarix.gis.tiles.TileID

interface MapTileDataProvider {
    val format: String
    val nominalTileSize: Int
    val intRenderScale: Int
    val minZoom: Int
    val maxZoom: Int
    fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>)
    fun dispose()
}
