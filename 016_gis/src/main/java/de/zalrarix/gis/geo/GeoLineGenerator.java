package de.zalrarix.gis.geo;

/**
 * Makes the line between two geographic points, in one way of running (see GeoLineType).
 */
public interface GeoLineGenerator {
    GeoLineInterpolator createInterpolator(GeoCoordinate from, GeoCoordinate to);
}
