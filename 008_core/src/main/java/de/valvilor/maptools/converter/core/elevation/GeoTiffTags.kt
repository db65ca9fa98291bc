/*
 * Holds three optional raster values, each nullable.
 */
package de.valvilor.maptools.converter.core.elevation

data class GeoTiffTags(
    val noDataValue: Double?,
    val minimumSampleValue: Double?,
    val maximumSampleValue: Double?,
)
