/*
 * Lets callers obtain a viewport and its pixel geometry without naming implementation classes. A
 * viewport binds a projection to a display box through rotation, scale, dpi and a matching pair of
 * display and world reference points.
 */
package de.zalrarix.gis.raster;

import de.zalrarix.gis.proj.ProjectedCoordinate;
import de.zalrarix.gis.proj.Projection;

public interface ViewportFactory {
    Viewport createViewport(
            Projection projection,
            RasterBounds displayBounds,
            double rotation,
            double scale,
            double dpi,
            RasterCoordinate displayRefPoint,
            ProjectedCoordinate worldRefPoint);

    /**
     * The box is given as origin plus size, not as two corners.
     */
    RasterBounds createRasterBounds(double minX, double minY, double width, double height);

    RasterCoordinate createRasterCoordinate(double x, double y);
}
