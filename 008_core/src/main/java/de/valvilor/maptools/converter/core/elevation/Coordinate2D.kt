package de.valvilor.maptools.converter.core.elevation

/** A planar coordinate pair: x is easting or longitude, y northing or latitude. */
data class Coordinate2D(
    val x: Double,
    val y: Double,
)
