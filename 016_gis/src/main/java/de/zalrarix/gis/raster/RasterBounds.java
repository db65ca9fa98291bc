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

    /**
     * The display point at a position relative to this box (0,0 = minX,minY; 1,1 = maxX,maxY).
     */
    RasterCoordinate getRasterCoordinate(RelativePosition position);
}
