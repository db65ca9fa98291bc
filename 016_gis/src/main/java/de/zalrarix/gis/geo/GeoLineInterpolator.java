package de.zalrarix.gis.geo;

/**
 * One line between two geographic points: the point at a fraction (0 = from, 1 = to) of its
 * length.
 */
public interface GeoLineInterpolator {
    GeoCoordinate getFrom();

    GeoCoordinate getTo();

    GeoCoordinate pointAt(double fraction);
}
