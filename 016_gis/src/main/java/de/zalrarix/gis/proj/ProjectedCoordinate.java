package de.zalrarix.gis.proj;

/**
 * A point in a projection's plane (world coordinates), y pointing north.
 */
public interface ProjectedCoordinate {
    double getX();

    double getY();
}
