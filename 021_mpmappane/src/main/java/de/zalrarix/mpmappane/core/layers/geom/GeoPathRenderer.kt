package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.gis.proj.ProjectedCoordinate

/**
 * Builds the drawable path of type [P] for an [AbstractGenericGeoPath] from its projected parts.
 */
interface GeoPathRenderer<P> {
    /**
     * @param parts Runs of projected points; each run starts a new subpath.
     * @param closed Whether each run is closed back to its first point.
     */
    fun render(parts: List<List<ProjectedCoordinate>>, closed: Boolean): P
}
