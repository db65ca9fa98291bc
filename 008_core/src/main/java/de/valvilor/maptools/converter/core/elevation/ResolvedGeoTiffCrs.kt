package de.valvilor.maptools.converter.core.elevation

import org.opengis.referencing.crs.CoordinateReferenceSystem

/**
 * A concrete CRS together with its transformations to and from WGS84.
 */
internal data class ResolvedGeoTiffCrs(
    val value: CoordinateReferenceSystem,
    val metadataName: String,
    val authorityCode: String?,
    val header: GeoTiffCrsHeader?,
    val sourceToWgs84: CoordinateTransform2D,
    val wgs84ToSource: CoordinateTransform2D,
)
