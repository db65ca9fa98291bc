/*
 * Exposes an internal MBTiles reader through a small public class, opened either from a file path
 * on the system file system or from an in-memory byte array; zoom bounds, metadata, format, tile
 * lookups and close all forward straight to the wrapped file, so the archive keeps no state of its
 * own.
 */
package de.zalrarix.mpmappane.maps.mbtiles

import de.zalrarix.core.files.okio.SystemFileSystem
import de.zalrarix.mpmappane.maps.internal.mbtiles.MBTilesFile
import de.zalrarix.mpmappane.maps.internal.sqlite.ByteArrayRandomAccessSource
import de.zalrarix.mpmappane.maps.internal.sqlite.FileHandleSource

import okio.Path

class MBTilesArchive internal constructor(private val file: MBTilesFile) {

    val minZoom: Int get() = file.minZoom
    val maxZoom: Int get() = file.maxZoom
    val metadata: Map<String, String> get() = file.metadata
    val format: String? get() = file.format

    companion object {
        /**
         * Both open variants return null whenever MBTilesFile.open yields null for the given
         * source.
         */
        fun open(path: Path): MBTilesArchive? =
            MBTilesFile.open(FileHandleSource.open(SystemFileSystem, path))?.let { MBTilesArchive(it) }

        fun open(bytes: ByteArray): MBTilesArchive? =
            MBTilesFile.open(ByteArrayRandomAccessSource(bytes))?.let { MBTilesArchive(it) }
    }

    /** Raw tile bytes for the XYZ slot, or null if absent. */
    fun getTile(zoom: Int, column: Int, row: Int): ByteArray? = file.getTile(zoom, column, row)

    /** Raw tile bytes addressed by a TMS row, or null if absent. */
    fun getTileTms(zoom: Int, column: Int, tmsRow: Int): ByteArray? = file.getTileTms(zoom, column, tmsRow)

    fun close() = file.close()
}
