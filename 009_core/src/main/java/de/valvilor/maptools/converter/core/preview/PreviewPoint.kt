/*
 * Holds a latitude and longitude position tagged with its preview feature class.
 */
package de.valvilor.maptools.converter.core.preview

data class PreviewPoint(
    val latitude: Double,
    val longitude: Double,
    val featureClass: PreviewFeatureClass,
)
