/*
 * Enumerates reference file formats, each with a label for display.
 */
package de.valvilor.maptools.converter.desktop

enum class ReferenceFileFormat(val displayName: String) {
    GPX("GPX"),
    ASMAPS("ASMAPS"),
    GEOJSON("GeoJSON"),
    KML("KML"),
    KMZ("KMZ"),
    GEOPACKAGE("GeoPackage"),
}
