/*
 * Serves map tiles from files inside a local map directory, reusing the base class's template and
 * scheme logic. Instances behave as immutable values: each with method returns this when the
 * requested value is already in place, or builds a full copy through the private constructor that
 * carries over config, directory, scheme, projection and all settings. The list of tile data files
 * is resolved lazily against the map directory on the first read.
 */
package de.zalrarix.mpmappane.maps.internal.sources

import de.zalrarix.gis.GISContext
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileScheme
import de.zalrarix.mpmappane.maps.model.configs.LocalMapTileSourceConfig
import de.zalrarix.mpmappane.maps.model.configs.MapTileSourceConfig
import de.zalrarix.mpmappane.maps.model.sources.LocalMapTileSource
import okio.Path
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class LocalMapTileSourceImpl : AbstractMapTileSourceImpl, LocalMapTileSource {

    protected val mapDir: Path

    /**
     * Cache for mapTileDataFiles, filled on the first read that finds it empty.
     */
    protected val _mapTileDataFiles: MutableList<Path> = mutableListOf()
    override val mapTileDataFiles: List<Path>
        get() {

            // With no configured relative paths the list stays empty, and this check repeats on
            // every read.
            if (_mapTileDataFiles.isEmpty()) {
                val relativeFilePaths = (config as LocalMapTileSourceConfig).relativeFilePaths
                for (relativeFilePath in relativeFilePaths) {
                    // okio's / operator appends each relative path to mapDir.
                    _mapTileDataFiles += mapDir / relativeFilePath
                }
            }
            // Returns a copy so callers cannot alter the cache.
            return _mapTileDataFiles.toList()
        }

    constructor(
        config: LocalMapTileSourceConfig,
        mapDir: Path,
        gisContext: GISContext
    ) : super(config, gisContext) {
        this.mapDir = mapDir
    }

    /**
     * Used only by the with methods, to pass every value on unchanged except the one being
     * replaced.
     */
    private constructor(
        config: MapTileSourceConfig,
        mapDirectory: Path,
        gisContext: GISContext,
        tileScheme: TileScheme,
        tileProjection: Projection,
        renderScale: Int,
        levelSwitchFactor: Double,
        activeTheme: String,
        accessToken: String,
        properties: Map<String, String>
    ) : super(
        config,
        gisContext,
        tileScheme,
        tileProjection,
        renderScale,
        levelSwitchFactor,
        activeTheme,
        accessToken,
        properties
    ) {
        this.mapDir = mapDirectory
    }

    override fun withRenderScale(renderScale: Double): LocalMapTileSourceImpl {
        // Floors the scale and clamps it to 1..2: 0.5 gives 1, 1.9 gives 1, 2.5 gives 2, 3 gives
        // 2.
        val intRenderScale = min(max(floor(renderScale).toInt(), 1), 2)
        return if (this.intRenderScale != intRenderScale) {
            LocalMapTileSourceImpl(
                config,
                mapDir,
                gisContext,
                tileScheme,
                tileProjection,
                intRenderScale,
                levelSwitchFactor,
                theme,
                accessToken,
                _properties
            )
        } else {
            this
        }
    }

    override fun withLevelSwitchFactor(levelSwitchFactor: Double): LocalMapTileSourceImpl {
        return if (this.levelSwitchFactor != levelSwitchFactor) {
            LocalMapTileSourceImpl(
                config,
                mapDir,
                gisContext,
                tileScheme,
                tileProjection,
                intRenderScale,
                levelSwitchFactor,
                theme,
                accessToken,
                _properties
            )
        } else {
            this
        }
    }

    override fun withTheme(theme: String): LocalMapTileSourceImpl {
        return if (this.theme != theme) {
            LocalMapTileSourceImpl(
                config,
                mapDir,
                gisContext,
                tileScheme,
                tileProjection,
                intRenderScale,
                levelSwitchFactor,
                theme,
                accessToken,
                _properties
            )
        } else {
            this
        }
    }

    override fun withAccessToken(accessToken: String): LocalMapTileSourceImpl {
        // this.accessToken holds the value already expanded with the properties, so the comparison
        // is against that expanded form; the new instance expands the passed token again.
        return if (this.accessToken != accessToken) {
            LocalMapTileSourceImpl(
                config,
                mapDir,
                gisContext,
                tileScheme,
                tileProjection,
                intRenderScale,
                levelSwitchFactor,
                theme,
                accessToken,
                _properties
            )
        } else {
            this
        }
    }

    override fun withProperty(key: String, value: String): LocalMapTileSourceImpl {
        val newProperties = mutableMapOf<String, String>()
        newProperties.putAll(_properties)
        // Always builds a new instance, even if the key already holds this value; the access token
        // passed on is already expanded, so only placeholders still left in it take values from
        // the merged map.
        newProperties.put(key, value)
        return LocalMapTileSourceImpl(
            config,
            mapDir,
            gisContext,
            tileScheme,
            tileProjection,
            intRenderScale,
            levelSwitchFactor,
            theme,
            accessToken,
            newProperties
        )

    }

    override fun withProperties(properties: Map<String, String>): LocalMapTileSourceImpl {
        val newProperties = mutableMapOf<String, String>()
        newProperties.putAll(_properties);
        // Entries from the argument override existing ones with the same key.
        newProperties.putAll(properties);
        return LocalMapTileSourceImpl(
            config,
            mapDir,
            gisContext,
            tileScheme,
            tileProjection,
            intRenderScale,
            levelSwitchFactor,
            theme,
            accessToken,
            newProperties
        )
    }
}
