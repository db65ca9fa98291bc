/*
 * Extends MapTileSource with a list of okio paths to tile data files.
 */
package de.zalrarix.mpmappane.maps.model.sources

import okio.Path

interface LocalMapTileSource : MapTileSource {
    val mapTileDataFiles: List<Path>
}
