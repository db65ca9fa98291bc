/*
 * Builds a GeoCoordinate from a longitude/latitude pair, rejecting non-finite or out-of-range
 * values with an IllegalArgumentException.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoCoordinate

internal fun checkedCoordinate(
    longitude: Double,
    latitude: Double,
    format: String,
): GeoCoordinate =
    require(
        longitude.isFinite() &&
            latitude.isFinite() &&
            longitude in -180.0..180.0 &&
            latitude in -90.0..90.0,
    ) {
        "Eine $format-Koordinate liegt außerhalb von WGS 84."
    }.run { GeoCoordinate(latitude = latitude, longitude = longitude) }
