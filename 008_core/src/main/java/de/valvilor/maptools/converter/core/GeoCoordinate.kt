/*
 * Holds one latitude/longitude pair in degrees, rejecting NaN, infinities and values outside ±90
 * or ±180.
 */
package de.valvilor.maptools.converter.core

data class GeoCoordinate(
    val latitude: Double,
    val longitude: Double,
) {
    init {
        require(latitude.isFinite() && latitude in -90.0..90.0) { "Der Breitengrad ist ungültig." }
        require(longitude.isFinite() && longitude in -180.0..180.0) { "Der Längengrad ist ungültig." }
    }
}
