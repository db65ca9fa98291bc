package de.zalrarix.gis.geo;

/**
 * A reference ellipsoid; it creates the geographic values that lie on it.
 */
public interface Ellipsoid {
    double getSemiMajorAxis();

    GeoCoordinate createGeoCoordinate(double lonDeg, double latDeg);

    /**
     * Bounds reaching widthDeg east and heightDeg north of the south-west corner (refLonDeg,
     * refLatDeg); the east edge may pass the antimeridian.
     */
    GeoBounds createGeoBounds(double refLonDeg, double refLatDeg, double widthDeg, double heightDeg);
}
