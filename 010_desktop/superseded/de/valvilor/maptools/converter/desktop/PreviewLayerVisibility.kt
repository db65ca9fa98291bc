/*
 * Holds which preview layers are shown: railways, water and landscape start hidden, and the other
 * seven start visible.
 */
package de.valvilor.maptools.converter.desktop

data class PreviewLayerVisibility(
    val majorRoads: Boolean = true,
    val regionalRoads: Boolean = true,
    val localRoads: Boolean = true,
    val paths: Boolean = true,
    val railways: Boolean = false,
    val places: Boolean = true,
    val water: Boolean = false,
    val landscape: Boolean = false,
    val buildings: Boolean = true,
    val poi: Boolean = true,
)
