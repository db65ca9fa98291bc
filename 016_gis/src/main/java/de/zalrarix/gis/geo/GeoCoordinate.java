package de.zalrarix.gis.geo;

/**
 * A point on an ellipsoid in degrees; x is the longitude and y the latitude.
 */
public interface GeoCoordinate {
    Ellipsoid getEllipsoid();

    double getLonDeg();

    double getLatDeg();

    double getX();

    double getY();
}
