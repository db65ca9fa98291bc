/*
 * Extends MapTileSource to build a web URL from a zoom level and x and y tile indices.
 */
package de.zalrarix.mpmappane.maps.model.sources

interface WebMapTileSource : MapTileSource {
    fun getWebTileUrl(zoom: Int, xTileIndex: Int, yTileIndex: Int): String
}
