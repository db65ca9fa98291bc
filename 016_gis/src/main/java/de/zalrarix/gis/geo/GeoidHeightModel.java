package de.zalrarix.gis.geo;

/**
 * Height of the geoid above the ellipsoid, in meters.
 */
public interface GeoidHeightModel {
    String getReference();

    double getGeoidHeight(double lonDeg, double latDeg);

    double getGeoidHeight(GeoCoordinate location);
}
