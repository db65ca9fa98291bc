package de.zalrarix.gis.geo;

/**
 * How a line runs between two geographic points.
 */
public enum GeoLineType {
    /** Longitude and latitude change linearly along the line. */
    STRAIGHT,
    /** The shortest way over the sphere. */
    GREAT_CIRCLE,
    /** Constant course (loxodrome). */
    RHUMB_LINE
}
