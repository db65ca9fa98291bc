/*
 * Declares a mutable accumulator: points go in through the addCoordinate overloads, reset empties
 * it, and the getters, containsCoordinate and toGeoBounds read the box grown so far, either by its
 * corners, by its reference point with width and height, or by its centre.
 */
package de.zalrarix.gis.geo;

/**
 * Grows a box from the points added to it; a chain of points may cross the antimeridian.
 */
public interface GeoBoundsBuilder {
    void addCoordinate(GeoCoordinate location);

    void addCoordinate(double lonDeg, double latDeg);

    void reset();

    boolean isDefined();

    double getDeNormalizedMinLongitude();

    double getDeNormalizedMaxLongitude();

    GeoCoordinate getRefPoint();

    double getRefPointLongitude();

    double getRefPointLatitude();

    double getWidthDeg();

    double getHeightDeg();

    GeoCoordinate getCenterPoint();

    double getCenterPointLongitude();

    double getCenterPointLatitude();

    double getSouthBoundLatitude();

    double getNorthBoundLatitude();

    double getWestBoundLongitude();

    double getEastBoundLongitude();

    GeoBounds toGeoBounds();

    boolean containsCoordinate(GeoCoordinate location);

    boolean containsCoordinate(double lonDeg, double latDeg);
}
