/*
 * Loads map tile source configurations from a file, drops invalid entries, and builds tile sources
 * and their data providers on request. configure must run first: it sets every lateinit field,
 * creates one shared HTTP client (with an in-memory cache when the given size is positive) and
 * derives the user agent. All getters and factory methods read that state. getMapTileSource turns
 * a configuration into a web or local source, getMapTileDataProvider pairs a source with a
 * provider that uses the shared client, and dispose closes that client.
 */
package de.zalrarix.mpmappane.maps.internal

import de.zalrarix.core.files.okio.readString
import de.zalrarix.core.logging.logging
import de.zalrarix.gis.GIS
import de.zalrarix.gis.GISContext
import de.zalrarix.mpmappane.maps.internal.data.LocalMapTileDataProvider
import de.zalrarix.mpmappane.maps.internal.data.WebMapTileDataProvider
import de.zalrarix.mpmappane.maps.internal.sources.LocalMapTileSourceImpl
import de.zalrarix.mpmappane.maps.internal.sources.WebMapTileSourceImpl
import de.zalrarix.mpmappane.maps.model.MapTileSourceManager
import de.zalrarix.mpmappane.maps.model.configs.LocalMapTileSourceConfig
import de.zalrarix.mpmappane.maps.model.configs.MapTileSourceConfig
import de.zalrarix.mpmappane.maps.model.configs.MapTileSourceConfigurations
import de.zalrarix.mpmappane.maps.model.configs.WebMapTileSourceConfig
import de.zalrarix.mpmappane.maps.model.data.MapTileDataProvider
import de.zalrarix.mpmappane.maps.model.sources.LocalMapTileSource
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource
import de.zalrarix.mpmappane.maps.model.sources.WebMapTileSource
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.plugins.cache.HttpCache
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import okio.FileSystem
import okio.Path

/**
 * engineFactory only selects the HTTP engine; the client itself is built in configure.
 */
internal class MapTileSourceManagerImpl(
    private val engineFactory: HttpClientEngineFactory<*>,
) : MapTileSourceManager {
    private val gis: GISContext = GIS

    /**
     * doSanityCheck drops any configuration whose format is not in this set.
     */
    override val supportedFormats: Set<String> = setOf(
        "image/png",
        "image/jpeg",
        "application/vnd.mapbox-vector-tile",
    )

    /**
     * These lateinit fields are set only by configure; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userAgent: String
    private lateinit var mapSourceConfigurations: MapTileSourceConfigurations
    override lateinit var configFile: Path
        private set
    private lateinit var mapsDir: Path
    private lateinit var cacheDirRoot: Path
    private lateinit var auxProperties: Map<String, String>

    private lateinit var sharedClient: HttpClient
    /**
     * Null when configure got a cache size of zero or less, in which case clearCache does nothing.
     */
    private var cacheStorage: BoundedInMemoryCacheStorage? = null

    companion object {
        private val log = logging()
    }

    override fun configure(
        configFile: Path,
        cacheSizeBytes: Int,
        auxProperties: Map<String, String>,
        fileSystem: FileSystem,
    ) {
        // A missing file fails before any state is set, so later calls still find the fields
        // uninitialized.
        if (!fileSystem.exists(configFile)) {
            throw MapTileSourceServiceException("Could not read map source configurations from: $configFile")
        } else {

            this.configFile = configFile
            this.auxProperties = auxProperties
            // The non-null assertion throws for a path without a parent; local sources resolve
            // against mapsDir, and the cache directory sits beside the config file.
            this.mapsDir = configFile.parent!!

            this.cacheDirRoot = mapsDir.resolve("cache")
            fileSystem.createDirectories(cacheDirRoot)

            try {
                // One storage serves as both the public and private cache, so all cached responses
                // share a single byte bound.
                val storage = if (cacheSizeBytes > 0) BoundedInMemoryCacheStorage(cacheSizeBytes.toLong()) else null
                cacheStorage = storage

                sharedClient = HttpClient(engineFactory = engineFactory) {
                    storage?.let {
                        install(HttpCache) {
                            publicStorage(it)
                            privateStorage(it)
                        }
                    }
                }

                val build = auxProperties.get("release.build")
                val appName = auxProperties.get("release.appname")
                val version = auxProperties.get("release.version")
                // Example: appname Pane, version 2.1 and build 42 give Pane/2.1-42; a null or
                // blank build drops the suffix, while a missing name or version appears as the
                // text null.
                userAgent = "$appName/$version" + (if (build.isNullOrBlank()) "" else "-$build")

            } catch (e: Exception) {
                throw MapTileSourceServiceException("Could not create shared client from: $configFile")
            }

            try {
                mapSourceConfigurations =
                    MapTileSourceConfigurations.parseFromString(configFile.readString())
                // Sanity errors are only logged; configure still succeeds, with the failing
                // entries removed.
                val sanityCheckErrors = doSanityCheck()
                if (sanityCheckErrors.isNotEmpty()) {
                    log.error { "Map source configuration sanity check finished with errors:" }
                    sanityCheckErrors.forEach { log.error { it } }
                }
            } catch (e: Exception) {
                throw MapTileSourceServiceException("Could not load map source configurations from: $configFile", e)
            }
        }
    }

    /**
     * Called before configure, the client access throws; that exception is caught and logged
     * rather than passed on.
     */
    override fun dispose() {
        try {
            sharedClient.close()
        } catch (e: Exception) {
            log.error(e) { "Error disposing map tile source manager." }
        }
    }

    /**
     * Checks that each entry's id equals its key, its format is supported and its default theme is
     * listed, then rebuilds the configurations without failing entries. Example: an entry keyed
     * osm with id osm-2 is removed and reported as "osm - Id does not equal key: osm-2".
     */
    private fun doSanityCheck(): List<String> {
        val allErrors = mutableListOf<String>()
        val mapTileSourceConfigsMap = mapSourceConfigurations.mapTileSourceConfigsMap.toMutableMap()
        // Loops over a copy of the keys because entries are removed from the map inside the loop.
        mapTileSourceConfigsMap.keys.toList().forEach { key ->
            val errors = mutableListOf<String>()

            val config = mapTileSourceConfigsMap[key]

            if (config == null) errors.add("No configuration for key.")
            if (config != null) {
                if (key != config.id) errors.add("$key - Id does not equal key: ${config.id}")
                if (!supportedFormats.contains(config.format)) errors.add("$key - Unsupported format: ${config.format}")
                // An empty theme list skips the default-theme check.
                if (config.themes.isNotEmpty() && !config.themes.contains(config.defaultTheme))
                    errors.add("$key - Unsupported theme: ${config.defaultTheme}")
            }

            // remove all erroneous sources and add their errors to the overall list
            if (errors.isNotEmpty()) mapTileSourceConfigsMap.remove(key)
            allErrors.addAll(errors)
        }
        // Only entries that passed every check remain, so ids and lookups see the filtered set.
        mapSourceConfigurations = mapSourceConfigurations.copy(mapTileSourceConfigs = mapTileSourceConfigsMap.values.toList())
        return allErrors
    }

    override val lastUpdated: LocalDate
        get() = mapSourceConfigurations.lastUpdated

    /**
     * Recomputed on every read from the filtered configurations.
     */
    override val ids: Set<String>
        get() = mapSourceConfigurations.mapTileSourceConfigs.map { it.id }.toSet()

    override val defaultId: String
        get() = mapSourceConfigurations.defaultMapTileSourceConfigId

    fun getTileSourceConfiguration(id: String): MapTileSourceConfig? {
        return mapSourceConfigurations.mapTileSourceConfigsMap[id]
    }

    /**
     * Any failure, including an unknown id, is logged and becomes null, so the final non-null
     * assertion throws NullPointerException to the caller instead of the logged exception.
     */
    override fun getMapTileSource(id: String): MapTileSource {
        val tileSource =
            try {
                // read configuration from ID
                val msc = getTileSourceConfiguration(id)
                    ?: throw IllegalArgumentException("No valid map tile source selected: $id")

                // get map tile source
                try {
                    // Each new source receives auxProperties through withProperties; local sources
                    // also get mapsDir as their base directory.
                    when (msc) {
                        is WebMapTileSourceConfig -> WebMapTileSourceImpl(msc, gis).withProperties(auxProperties)
                        is LocalMapTileSourceConfig -> LocalMapTileSourceImpl(msc, mapsDir, gis).withProperties(auxProperties)
                        else -> throw IllegalArgumentException("No valid map tile source selected: $id")
                    }
                } catch (e: Exception) {
                    throw IllegalArgumentException("Could not configure map tile source: $id", e)
                }
            } catch (e: Exception) {
                log.error(e) { "Could not get map tile source for: $id" }
                null
            }

        return tileSource!!
    }

    /**
     * Every source that is not a WebMapTileSource is cast to LocalMapTileSource, so any other
     * MapTileSource type throws ClassCastException.
     */
    override fun getMapTileDataProvider(tileSource: MapTileSource): MapTileDataProvider {
        return when (tileSource) {
            is WebMapTileSource ->
                WebMapTileDataProvider(tileSource, sharedClient, userAgent, sharedClient)
            else ->
                LocalMapTileDataProvider(tileSource as LocalMapTileSource)
        }
    }

    /**
     * Clearing runs in a coroutine launched on the client, so it may finish after this returns;
     * exceptions thrown while launching are swallowed.
     */
    override fun clearCache() {
        try {
            cacheStorage?.let { storage ->
                sharedClient.launch { // the shared client serves as coroutine scope
                    storage.clear()
                }
            }
        } catch (e: Exception) {
        }
    }
}
