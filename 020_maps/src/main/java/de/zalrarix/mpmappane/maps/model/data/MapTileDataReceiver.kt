/*
 * Declares a callback that receives one tile's bytes, which may be null, together with its tile ID
 * and request ID.
 */
package de.zalrarix.mpmappane.maps.model.data

import de.zalrarix.gis.tiles.TileID

interface MapTileDataReceiver {
    fun accept(tileID: TileID, requestID: Long, tileData: ByteArray?)
}
