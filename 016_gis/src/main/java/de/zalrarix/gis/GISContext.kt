/*
 * Groups the ellipsoid, projection and viewport factories, so code can take one context and reach
 * all three through it.
 */
package de.zalrarix.gis

import de.zalrarix.gis.geo.EllipsoidFactory
import de.zalrarix.gis.proj.ProjectionFactory
import de.zalrarix.gis.raster.ViewportFactory

/**
 * The factories of the GIS library.
 */
interface GISContext {
    val ellipsoidFactory: EllipsoidFactory
    val projectionFactory: ProjectionFactory
    val viewportFactory: ViewportFactory
}
