/*
 * Describes a web tile source as a serializable configuration that gives every shared
 * MapTileSourceConfig property a default and adds its own URL template, subdomain list and
 * error-tile URL.
 */
package de.zalrarix.mpmappane.maps.model.configs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In polymorphic decoding as MapTileSourceConfig, the discriminator "WebTileSource" selects this
 * class, and any property missing from the input takes its constructor default, such as 256 for
 * nominalTileSize.
 */
@Serializable
@SerialName("WebTileSource")
data class WebMapTileSourceConfig(
    override val format: String = "image/png",
    override val crs: String = "",
    override val id: String = "",
    override val localUriTemplate: String = "{i}-{t}-{r}/{z}/{x}/{y}.{e}",
    override val themes: List<String> = listOf(),
    override val defaultTheme: String = "",
    override val attribution: String = "",
    override val nominalTileSize: Int = 256,
    override val levelSwitchFactor: Double = 1.0,
    override val minZoom: Int = 0,
    override val maxZoom: Int = 22,
    override val zoomOffset: Int = 0,
    override val isTms: Boolean = false,
    override val isZoomReverse: Boolean = false,
    override val isDetectRetina: Boolean = false,
    override val accessToken: String = "",
    override val properties: Map<String, String> = mapOf(),

    val webUrlTemplate: String = "",
    val subdomains: List<String> = listOf("a", "b", "c"),
    val errorTileUrl: String = "",
) : MapTileSourceConfig
