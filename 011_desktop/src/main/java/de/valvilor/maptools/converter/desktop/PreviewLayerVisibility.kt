/*
 * Holds which preview map layers are shown; by default only major roads and places are on, and
 * every other layer is off.
 */
package de.valvilor.maptools.converter.desktop

data class PreviewLayerVisibility(
    val majorRoads: Boolean = true,
    val regionalRoads: Boolean = false,
    val localRoads: Boolean = false,
    val paths: Boolean = false,
    val railways: Boolean = false,
    val places: Boolean = true,
    val water: Boolean = false,
    val landscape: Boolean = false,
    val buildings: Boolean = false,
    val poi: Boolean = false,
)
