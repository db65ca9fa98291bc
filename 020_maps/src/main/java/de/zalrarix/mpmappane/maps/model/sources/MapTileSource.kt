/*
 * Describes a map tile source: how its tiles are laid out and projected, which theme and render
 * scale it uses, what attribution it shows, and any extra string properties. Each setting changes
 * through a with method that returns a MapTileSource, so callers should use the returned source.
 */
package de.zalrarix.mpmappane.maps.model.sources

import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileScheme

interface MapTileSource {
    val format: String
    val id: String
    val themes: List<String>
    val nominalTileSize: Int
    val attribution: String
    val tileScheme: TileScheme
    val tileProjection: Projection
    /**
     * The render scale is exposed as an Int here, while withRenderScale takes a Double.
     */
    val intRenderScale: Int
    val levelSwitchFactor: Double
    val theme: String
    fun getLocalTileUri(tileID: TileID): String
    val properties: Map<String, String>
    /**
     * Implementations decide which settings count as the same configuration.
     */
    fun hasSameConfig(other: MapTileSource): Boolean
    fun withRenderScale(renderScale: Double): MapTileSource
    fun withLevelSwitchFactor(levelSwitchFactor: Double): MapTileSource
    fun withTheme(theme: String): MapTileSource
    fun withAccessToken(accessToken: String): MapTileSource
    fun withProperty(key: String, value: String): MapTileSource
    fun withProperties(properties: Map<String, String>): MapTileSource
}
