/*
 * Describes a map tile source as a serializable data class implementing MapTileSourceConfig,
 * giving every property a default and adding a list of relative file paths.
 */
package de.zalrarix.mpmappane.maps.model.configs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded polymorphically, kotlinx.serialization writes the name LocalTileSource as the type
 * discriminator, so renaming it breaks reading stored configs; fields missing from input take
 * these defaults.
 */
@Serializable
@SerialName("LocalTileSource")
data class LocalMapTileSourceConfig(
    override val format: String = "image/png",
    override val crs: String = "",
    override val id: String = "",
    override val localUriTemplate: String = "{i}-{t}-{r}/{z}/{x}/{y}.{e}",
    override val themes: List<String> = emptyList(),
    override val defaultTheme: String = "",
    override val attribution: String = "",
    override val nominalTileSize: Int = 256,
    override val levelSwitchFactor: Double = 1.0,
    override val minZoom: Int = 0,
    override val maxZoom: Int = 22,
    override val zoomOffset: Int = 0,
    override val isTms: Boolean = true,
    override val isZoomReverse: Boolean = false,
    override val isDetectRetina: Boolean = false,
    override val accessToken: String = "",
    override val properties: Map<String, String> = emptyMap(),
    val relativeFilePaths: List<String> = emptyList()
) : MapTileSourceConfig
