/*
 * Value holder for a region's center coordinates plus width, height and area in kilometers.
 */
package de.valvilor.maptools.converter.core

data class GeoRegionMetrics(
    val centerLatitude: Double,
    val centerLongitude: Double,
    val widthKilometers: Double,
    val heightKilometers: Double,
    val areaSquareKilometers: Double
)
