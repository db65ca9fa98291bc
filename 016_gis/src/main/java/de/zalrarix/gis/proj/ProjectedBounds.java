package de.zalrarix.gis.proj;

/**
 * An axis-parallel box in a projection's plane; its reference point is the lower-left corner.
 */
public interface ProjectedBounds {
    double getMinX();

    double getMaxX();

    double getMinY();

    double getMaxY();

    double getWidth();

    double getHeight();

    ProjectedCoordinate getRefPoint();
}
