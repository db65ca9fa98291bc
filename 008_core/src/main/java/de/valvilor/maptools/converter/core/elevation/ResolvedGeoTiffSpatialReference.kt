package de.valvilor.maptools.converter.core.elevation

import org.opengis.geometry.Envelope
import org.opengis.referencing.operation.MathTransform

/**
 * The resolved CRS of a GeoTIFF with its grid-to-CRS transform (cell centres) and source
 * envelope; usesExternalWorldFile tells that the transform came from a .tfw/.wld file.
 */
internal data class ResolvedGeoTiffSpatialReference(
    val crs: ResolvedGeoTiffCrs,
    val gridToCrs: MathTransform,
    val sourceEnvelope: Envelope,
    val usesExternalWorldFile: Boolean,
)
