package de.zalrarix.gis.raster;

/**
 * A point on the display in pixels, y pointing down.
 */
public interface RasterCoordinate {
    double getX();

    double getY();
}
