/*
 * Declares what a tile layer needs from a tile source: its projection, scheme, sizes, zoom range
 * and attribution, plus requesting tile bytes through a receiver and learning about data changes.
 */
package de.zalrarix.mpmappane.vmap.layers.tiles

import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileScheme
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.mpmappane.maps.model.data.MapTileDataReceiver

/**
 * Instances of this class provide a tile image related data and behaviour.
 *
 */
interface MapTileDataManager {

    fun getTileProjection(): Projection

    fun getTileScheme(): TileScheme

    val defaultTileSchemeSettings: TileSchemeSettings

    fun getNominalTileSize(): Int

    fun getIntRenderScale(): Int

    fun getLevelSwitchFactor(): Double

    fun getMinZoom(): Int

    fun getMaxZoom(): Int

    fun getAttribution(): String

    fun getTileDataFormat(): String

    /**
     * Holds one callback at a time. SimpleMapTileDataManager invokes it with DataChange.NEW after
     * switching its source.
     */
    var onDataChanged: ((DataChange) -> Unit)?

    fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>)

    fun setRenderScale(renderScale: Double)

    fun dispose()

}
