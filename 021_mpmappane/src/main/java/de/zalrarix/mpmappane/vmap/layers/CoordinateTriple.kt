package de.zalrarix.mpmappane.vmap.layers

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.raster.RasterCoordinate

/**
 * Contains a coordinate in three different formats/projections:
 * geographic, projected and raster.
 */
data class CoordinateTriple(
    val location: GeoCoordinate,
    val projectedLocation: ProjectedCoordinate,
    val rasterLocation: RasterCoordinate
)
