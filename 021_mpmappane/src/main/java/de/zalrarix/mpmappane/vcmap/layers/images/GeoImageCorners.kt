/*
 * A plain holder of four geographic coordinates, one per image corner, with no behaviour of its
 * own.
 */
package de.zalrarix.mpmappane.vcmap.layers.images

import de.zalrarix.gis.geo.GeoCoordinate

class GeoImageCorners(
    val upperLeftCorner: GeoCoordinate,
    val lowerLeftCorner: GeoCoordinate,
    val lowerRightCorner: GeoCoordinate,
    val upperRightCorner: GeoCoordinate,
)
