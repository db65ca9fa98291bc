/*
 * Implements the viewport factory as a stateless singleton that builds the internal
 * implementations directly. Every argument is passed through unchanged and in the same order, so
 * no checking or conversion happens in this object.
 */
package de.zalrarix.gis.internal.raster

import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.raster.RasterBounds
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.gis.raster.Viewport
import de.zalrarix.gis.raster.ViewportFactory

internal object ViewportFactoryImpl : ViewportFactory {
    /**
     * Keep the argument order in step with the constructor; several parameters are Doubles, so
     * swapping two of them, such as scale and dpi, would still compile.
     */
    override fun createViewport(
        projection: Projection,
        displayBounds: RasterBounds,
        rotation: Double,
        scale: Double,
        dpi: Double,
        displayRefPoint: RasterCoordinate,
        worldRefPoint: ProjectedCoordinate,
    ): Viewport = ViewportImpl(projection, displayBounds, rotation, scale, dpi, displayRefPoint, worldRefPoint)

    override fun createRasterBounds(minX: Double, minY: Double, width: Double, height: Double): RasterBounds =
        RasterBoundsImpl(minX, minY, width, height)

    override fun createRasterCoordinate(x: Double, y: Double): RasterCoordinate = RasterCoordinateImpl(x, y)
}
