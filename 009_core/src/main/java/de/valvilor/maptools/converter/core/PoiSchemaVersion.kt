/*
 * Pairs each schema version constant with its integer metadata version.
 */
package de.valvilor.maptools.converter.core

enum class PoiSchemaVersion(val metadataVersion: Int) {
    V3(3),
    V4(4),
}
