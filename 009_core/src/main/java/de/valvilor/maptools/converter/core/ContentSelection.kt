/*
 * Holds one flag per kind of exported map content, all on by default; hasContent is false only
 * when every flag is off.
 */
package de.valvilor.maptools.converter.core

/**
 * Auswahl der im Export übernommenen Kartenelemente.
 */
data class ContentSelection(
    val roads: Boolean = true,
    val pathsAndTrails: Boolean = true,
    val buildings: Boolean = true,
    val landAndWater: Boolean = true,
    val pointsOfInterest: Boolean = true,
    val sourceMetadata: Boolean = true,
) {
    val hasContent: Boolean
        get() = roads || pathsAndTrails || buildings || landAndWater ||
            pointsOfInterest || sourceMetadata
}
