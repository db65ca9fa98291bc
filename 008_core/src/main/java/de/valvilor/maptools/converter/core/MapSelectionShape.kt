/*
 * Sealed contract letting each selection shape project itself against given source bounds.
 */
package de.valvilor.maptools.converter.core

sealed interface MapSelectionShape {
    fun toGeoRegion(sourceBounds: GeoBounds): GeoSelectionRegion

    fun normalizedEnvelope(sourceBounds: GeoBounds): NormalizedMapArea
}
