package de.zalrarix.gis.raster;

/**
 * An axis-parallel box on the display in pixels.
 */
public interface RasterBounds {
    double getMinX();

    double getMinY();

    double getMaxX();

    double getMaxY();

    double getWidth();

    double getHeight();
}
