package de.zalrarix.gis.geo;

/**
 * Height of the geoid above the ellipsoid, in meters.
 */
public interface GeoidHeightModel {
    double getGeoidHeight(double lonDeg, double latDeg);
}
