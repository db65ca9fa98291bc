package de.zalrarix.gis.geo;

/**
 * A box of longitudes and latitudes, given by its south-west corner, width and height in degrees.
 * Its east edge may pass the antimeridian.
 */
public interface GeoBounds {
    GeoCoordinate getRefPoint();

    double getWidthDeg();

    double getHeightDeg();

    Ellipsoid getEllipsoid();

    double getWestBoundLongitude();

    double getEastBoundLongitude();

    double getSouthBoundLatitude();

    double getNorthBoundLatitude();

    boolean contains(GeoCoordinate coordinate);

    boolean contains(double lonDeg, double latDeg);

    boolean encloses(GeoBounds geoBounds);

    boolean intersects(GeoBounds geoBounds);
}
