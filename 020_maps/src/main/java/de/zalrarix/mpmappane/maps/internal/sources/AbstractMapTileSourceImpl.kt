/*
 * Holds the shared state of a map tile source and expands URI templates into concrete tile
 * addresses. A source is built either from its config alone, which derives a square
 * pseudo-Mercator tile scheme and render scale 1, or from explicit values a subclass hands over
 * when it makes a modified copy. Templates get their fixed placeholders first and property entries
 * afterwards, and the access token is expanded against the same properties once, at construction.
 */
package de.zalrarix.mpmappane.maps.internal.sources

import de.zalrarix.gis.GIS
import de.zalrarix.gis.GISContext
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileScheme
import de.zalrarix.mpmappane.maps.model.configs.MapTileSourceConfig
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource
import kotlin.math.PI

abstract class AbstractMapTileSourceImpl protected constructor(
    protected val config: MapTileSourceConfig,
    protected val gisContext: GISContext,
    val tileScheme: TileScheme,
    val tileProjection: Projection,
    val intRenderScale: Int,
    val levelSwitchFactor: Double,
    val theme: String,
    accessToken: String,
    protected val _properties: Map<String, String>,
) {

    companion object {

        protected fun createWebTileScheme(
            minZoomLevel: Int,
            maxZoomLevel: Int,
            tmsTileScheme: Boolean
        ): TileScheme {
            // Half the width of the square extent: π times the WGS84 semi-major axis is half the
            // equator's circumference, which spans the pseudo-Mercator plane in both directions.
            val halfSize = PI * GIS.ellipsoidFactory.WGS84.semiMajorAxis

            val minX = -halfSize
            val maxX = halfSize
            val minY = -halfSize
            val maxY = halfSize

            return TileScheme(
                minX,
                maxX,
                minY,
                maxY,
                1,
                1,
                minZoomLevel,
                maxZoomLevel,
                tmsTileScheme
            )
        }

        protected fun createWebTileProjection(gisContext: GISContext): Projection {
            return gisContext.projectionFactory.createProjection("WGS84-PseudoMercator")
        }

    }

    /**
     * Builds a fresh source from config; toMutableMap copies the property map, so later changes to
     * the config's map do not reach this instance.
     */
    constructor(
        config: MapTileSourceConfig,
        gisContext: GISContext
    ) : this(
        config,
        gisContext,
        tileScheme = createWebTileScheme(
            config.minZoom,
            config.maxZoom,
            config.isTms
        ),
        tileProjection = createWebTileProjection(gisContext),
        intRenderScale = 1,
        config.levelSwitchFactor,
        config.defaultTheme,
        config.accessToken,
        config.properties.toMutableMap()
    )

    /**
     * Initialised from the constructor parameter, so the token may itself contain {key}
     * placeholders that are filled from the properties; only the expanded form is kept.
     */
    protected val accessToken = processMapEntries(accessToken, _properties)
    /**
     * Resolved eagerly, so an unsupported format makes construction fail with
     * IllegalArgumentException instead of failing at the first template.
     */
    protected val extension = extensionForFormat(config.format)

    val format: String
        get() = config.format

    val id: String
        get() = config.id

    val themes: List<String>
        get() = config.themes.toList()

    val nominalTileSize: Int
        get() = config.nominalTileSize

    val attribution: String
        get() = config.attribution

    val properties: Map<String, String>
        get() = _properties.toMap()

    fun getLocalTileUri(tileID: TileID): String {
        return processTemplate(config.localUriTemplate, tileID.z, tileID.x, tileID.y)
    }

    /**
     * Compares configs by reference, which holds for copies made through the with methods because
     * they pass the same config object on; a source of another class makes the cast throw
     * ClassCastException.
     */
    fun hasSameConfig(other: MapTileSource): Boolean {
        other as AbstractMapTileSourceImpl
        return this.config === other.config
    }

    protected fun extensionForFormat(format: String): String {
        return when (format) {
            "image/jpeg" -> "jpeg"
            "image/png" -> "png"
            "application/vnd.mapbox-vector-tile" -> "mvt"
            else -> throw IllegalArgumentException("Unsupported format: $format")
        }
    }

    protected open fun processTemplate(
        template: String,
        zoom: Int,
        xTileIndex: Int,
        yTileIndex: Int
    ): String {
        var result = template
            .replace("{i}", config.id)
            .replace("{t}", theme)
            .replace("{z}", zoom.toString())
            .replace("{x}", xTileIndex.toString())
            .replace("{y}", yTileIndex.toString())
            .replace("{r}", currentRetina())
            .replace("{k}", accessToken)
            .replace("{e}", extension)

        result = processMapEntries(result, _properties)

        return result
    }

    protected fun processMapEntries(template: String, map: Map<String, String>): String {
        var tmpTemplate = template

        // Skips the loop when there is no brace at all, since no placeholder could match.
        if (template.contains("{")) {
            for (entryEntry in map.entries) {
                tmpTemplate = tmpTemplate.replace("{" + entryEntry.key + "}", entryEntry.value)
            }
        }

        return tmpTemplate
    }

    protected fun currentRetina(): String {
        return if (intRenderScale == 2) "@2x" else ""
    }


}
