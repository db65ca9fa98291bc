/*
 * Serves tiles from local MBTiles archives, which are opened lazily on first use; files that throw
 * or yield null are skipped. Each requested ID is looked up across the archives in list order, and
 * the first non-null result wins. The receiver gets one accept call per ID, with null data on a
 * miss or a read error.
 */
package de.zalrarix.mpmappane.maps.internal.data

import de.zalrarix.core.logging.logging
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.mpmappane.maps.mbtiles.MBTilesArchive
import de.zalrarix.mpmappane.maps.model.data.MapTileDataReceiver
import de.zalrarix.mpmappane.maps.model.sources.LocalMapTileSource

class LocalMapTileDataProvider(source: LocalMapTileSource) : AbstractMapTileDataProvider(source) {

  private val localSource = source

  private val filesDelegate = lazy {
    localSource.mapTileDataFiles.mapNotNull { path ->
      try {
        MBTilesArchive.open(path).also {
          if (it == null) log.warn { "Unsupported MBTiles schema, ignoring: $path" }
        }
      } catch (e: Exception) {
        log.error(e) { "Could not open MBTiles file: $path" }
        null
      }
    }
  }

  private val files by filesDelegate

  override fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>) {
    // MBTiles rows are TMS; convert from our XYZ rows when the source is XYZ.
    val tms = tileSource.tileScheme.tmsTileScheme
    for (tileID in tileIDs) {
      // At z=2 there are 4 rows, so XYZ y=0 maps to TMS row 3.
      val tmsY = if (tms) tileID.y else (1 shl tileID.z) - 1 - tileID.y
      val data = try {
        files.firstNotNullOfOrNull { it.getTileTms(tileID.z, tileID.x, tmsY) }
      } catch (e: Exception) {
        log.error(e) { "Could not read tile $tileID" }
        null
      }
      receiver.accept(tileID, requestID, data)
    }
  }

  override fun dispose() {
    // Checking isInitialized stops dispose from opening every archive only to close it.
    if (filesDelegate.isInitialized()) {
      files.forEach { runCatching { it.close() } }
    }
  }

  /**
   * An empty archive list falls back to the tile scheme's zoom range.
   */
  override val minZoom: Int get() = files.minOfOrNull { it.minZoom } ?: tileSource.tileScheme.minZoomLevel
  override val maxZoom: Int get() = files.maxOfOrNull { it.maxZoom } ?: tileSource.tileScheme.maxZoomLevel

  private companion object {
    val log = logging()
  }
}
