/*
 * Serves as the process-wide default context: each property hands back the single object
 * implementation of its factory, so every caller of GIS shares the same factory instances.
 */
package de.zalrarix.gis

import de.zalrarix.gis.geo.EllipsoidFactory
import de.zalrarix.gis.internal.geo.EllipsoidFactoryImpl
import de.zalrarix.gis.internal.proj.ProjectionFactoryImpl
import de.zalrarix.gis.internal.raster.ViewportFactoryImpl
import de.zalrarix.gis.proj.ProjectionFactory
import de.zalrarix.gis.raster.ViewportFactory

/**
 * The default GIS context.
 */
object GIS : GISContext {
    override val ellipsoidFactory: EllipsoidFactory = EllipsoidFactoryImpl
    override val projectionFactory: ProjectionFactory = ProjectionFactoryImpl
    override val viewportFactory: ViewportFactory = ViewportFactoryImpl
}
