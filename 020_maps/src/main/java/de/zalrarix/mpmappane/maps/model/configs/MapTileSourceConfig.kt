/*
 * Lists the settings that every serializable tile source config shares, such as format, coordinate
 * system, id, themes, zoom limits and offset, tile size and flags; because the interface is
 * sealed, its implementations must sit in this module and package.
 */
package de.zalrarix.mpmappane.maps.model.configs

import kotlinx.serialization.Serializable

@Serializable
sealed interface MapTileSourceConfig {
    val format: String
    val crs: String
    val id: String
    val localUriTemplate: String
    val themes: List<String>
    val defaultTheme: String
    val attribution: String
    val nominalTileSize: Int
    val levelSwitchFactor: Double
    val minZoom: Int
    val maxZoom: Int
    val zoomOffset: Int
    val isTms: Boolean
    val isZoomReverse: Boolean
    val isDetectRetina: Boolean
    val accessToken: String
    val properties: Map<String, String>
}
