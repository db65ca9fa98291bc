package de.zalrarix.mpmappane.maps.model

import de.zalrarix.core.files.okio.SystemFileSystem
import de.zalrarix.mpmappane.maps.internal.MapTileSourceManagerImpl

import io.ktor.client.engine.HttpClientEngineFactory

import kotlinx.datetime.LocalDate

import okio.FileSystem
import okio.Path

/**
 * Adds setup and upkeep to the read-only source database: create builds the implementation from an
 * HTTP engine factory, configure points it at a config file with a cache size and extra properties
 * on the system file system by default, and the manager reports its config path, last update date
 * and supported formats.
 */
interface MapTileSourceManager : ReadOnlyMapTileSourceDatabase {
    companion object {
        fun create(engineFactory: HttpClientEngineFactory<*>): MapTileSourceManager {
            return MapTileSourceManagerImpl(engineFactory)
        }
    }

    fun configure(
        configFile: Path,
        cacheSizeBytes: Int,
        auxProperties: Map<String, String>,
        fileSystem: FileSystem = SystemFileSystem
    )
    val configFile: Path
    val lastUpdated: LocalDate
    val supportedFormats: Set<String>

    fun clearCache()
    fun dispose()
}
