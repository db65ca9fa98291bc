package de.valvilor.maptools.converter.core

/**
 * Mapsforge map file format; metadataVersion is the number the writer takes and the reader reports
 * as fileVersion.
 */
enum class MapFormatVersion(val metadataVersion: Int) {
    V4(4),
    V5(5),
}
