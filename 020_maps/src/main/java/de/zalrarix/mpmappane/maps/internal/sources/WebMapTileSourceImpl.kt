/*
 * Serves map tiles from a web server by expanding the configured URL template for each requested
 * tile. It shares the base class's template and scheme handling and the same immutable-copy
 * pattern as the local source, where each with method returns this or a full copy via the private
 * constructor. It also fills the {s} placeholder by rotating through the configured subdomains;
 * the rotation index is the one piece of mutable state, guarded by a private lock and restarted at
 * zero in every copy.
 */
package de.zalrarix.mpmappane.maps.internal.sources

import de.zalrarix.gis.GISContext
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileScheme
import de.zalrarix.mpmappane.maps.model.configs.MapTileSourceConfig
import de.zalrarix.mpmappane.maps.model.configs.WebMapTileSourceConfig
import de.zalrarix.mpmappane.maps.model.sources.WebMapTileSource
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class WebMapTileSourceImpl : AbstractMapTileSourceImpl, WebMapTileSource {

    /**
     * Guards currentSubdomainIndex, so concurrent URL builds each advance the rotation exactly
     * once.
     */
    private val subdomainLock: Any = Any();
    protected var currentSubdomainIndex = 0

    constructor(
        config: WebMapTileSourceConfig,
        gisContext: GISContext
    ) : super(config, gisContext)

    private constructor(
        config: MapTileSourceConfig,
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
        // Copies restart the rotation instead of inheriting the original's position.
        currentSubdomainIndex = 0
    }

    override fun withRenderScale(renderScale: Double): WebMapTileSourceImpl {
        // Same clamp as the local source: floor, then bound to 1..2, so 1.5 stays at 1.
        val intRenderScale = min(max(floor(renderScale).toInt(), 1), 2)
        return if (this.intRenderScale != intRenderScale) {
            WebMapTileSourceImpl(
                config,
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

    override fun withLevelSwitchFactor(levelSwitchFactor: Double): WebMapTileSourceImpl {
        return if (this.levelSwitchFactor != levelSwitchFactor) {
            WebMapTileSourceImpl(
                config,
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

    override fun withTheme(theme: String): WebMapTileSourceImpl {
        return if (this.theme != theme) {
            WebMapTileSourceImpl(
                config,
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

    override fun withAccessToken(accessToken: String): WebMapTileSourceImpl {
        // Compared with the already expanded token; the new instance expands the passed value
        // again against the properties.
        return if (this.accessToken != accessToken) {
            WebMapTileSourceImpl(
                config,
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

    /**
     * Always returns a new instance, which also resets the subdomain rotation.
     */
    override fun withProperty(key: String, value: String): WebMapTileSourceImpl {
        val newProperties = mutableMapOf<String, String>()
        newProperties.putAll(_properties)
        newProperties.put(key, value)
        return WebMapTileSourceImpl(
            config,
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

    override fun withProperties(properties: Map<String, String>): WebMapTileSourceImpl {
        val newProperties = mutableMapOf<String, String>()
        newProperties.putAll(_properties);
        newProperties.putAll(properties);
        return WebMapTileSourceImpl(
            config,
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

    override fun getWebTileUrl(zoom: Int, xTileIndex: Int, yTileIndex: Int): String {
        // The cast succeeds because the public constructor accepts only a WebMapTileSourceConfig,
        // and copies pass the same config on.
        return processTemplate((config as WebMapTileSourceConfig).webUrlTemplate, zoom, xTileIndex, yTileIndex)
    }

    override fun processTemplate(
        template: String,
        zoom: Int,
        xTileIndex: Int,
        yTileIndex: Int
    ): String {
        // {s} is replaced after the base expansion, so a property keyed s would already have
        // filled it; currentSubdomain runs on every expansion, so the rotation advances even when
        // the template has no {s}.
        return super.processTemplate(template, zoom, xTileIndex, yTileIndex)
            .replace("{s}", currentSubdomain())
    }

    protected fun currentSubdomain(): String {
        synchronized(subdomainLock) {
            val webConfig = config as WebMapTileSourceConfig
            if (webConfig.subdomains.isNotEmpty()) {
                // Increments before reading, so with subdomains a, b, c the calls return b, c, a,
                // b and so on; with a single subdomain the index wraps straight back to 0.
                currentSubdomainIndex++
                if (currentSubdomainIndex >= webConfig.subdomains.size) {
                    currentSubdomainIndex = 0
                }
                return webConfig.subdomains[currentSubdomainIndex]
            } else {
                // With no subdomains, {s} is replaced by nothing.
                return ""
            }
        }
    }
}
