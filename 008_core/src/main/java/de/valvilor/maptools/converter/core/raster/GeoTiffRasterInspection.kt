/*
 * Pairs the metadata read from a GeoTIFF with the role that was selected for it automatically.
 */
package de.valvilor.maptools.converter.core.raster

import de.valvilor.maptools.converter.core.GeoTiffRoleSelection
import de.valvilor.maptools.converter.core.RasterImageMetadata

public data class GeoTiffRasterInspection(
    public val metadata: RasterImageMetadata,
    public val automaticRole: GeoTiffRoleSelection,
)
