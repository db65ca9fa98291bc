package de.zalrarix.gis.raster;

import de.zalrarix.gis.geo.GeoBounds;
import de.zalrarix.gis.geo.GeoCoordinate;
import de.zalrarix.gis.proj.ProjectedBounds;
import de.zalrarix.gis.proj.ProjectedCoordinate;
import de.zalrarix.gis.proj.Projection;

/**
 * The part of a projection's plane that a display shows. The display reference point shows the
 * world reference point; scale is the map scale denominator (1:scale) at the display's dpi, and
 * rotation (degrees) turns the map clockwise on the display.
 */
public interface Viewport {
    Projection getProjection();

    RasterBounds getDisplayBounds();

    double getRotation();

    double getScale();

    double getDpi();

    RasterCoordinate getDisplayRefPoint();

    ProjectedCoordinate getWorldRefPoint();

    /**
     * World units per display pixel.
     */
    double getWorldMetersPerPixel();

    /**
     * The axis-parallel box around the display's corners in world coordinates.
     */
    ProjectedBounds getWorldBounds();

    /**
     * The geographic area shown, as far as it lies within the projection's valid area.
     */
    GeoBounds getGeoBounds();

    /**
     * The six entries m00, m01, m02, m10, m11, m12 of the affine transformation from world to
     * display coordinates.
     */
    double[] getWorldToDisplayTransformMatrixEntries();

    RasterCoordinate createRasterCoordinate(double x, double y);

    RasterCoordinate toDisplayCoordinate(ProjectedCoordinate worldCoordinate);

    RasterCoordinate toDisplayCoordinate(GeoCoordinate location);

    ProjectedCoordinate toWorldCoordinate(RasterCoordinate rasterCoordinate);

    GeoCoordinate toGeoCoordinate(RasterCoordinate rasterCoordinate);
}
