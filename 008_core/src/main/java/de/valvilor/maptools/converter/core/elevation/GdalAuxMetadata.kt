/*
 * Pairs an optional coordinate reference system with an optional no-data value.
 */
package de.valvilor.maptools.converter.core.elevation

data class GdalAuxMetadata(
    val crs: SidecarCrs?,
    val noDataValue: Double?,
)
