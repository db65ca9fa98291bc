/*
 * Wraps a normalized area as a selection shape; its envelope is the stored area, ignoring
 * sourceBounds.
 */
package de.valvilor.maptools.converter.core

data class RectangleSelection(
    val area: NormalizedMapArea,
) : MapSelectionShape {
    override fun toGeoRegion(sourceBounds: GeoBounds): GeoSelectionRegion =
        GeoRectangleRegion(sourceBounds.subset(area))

    override fun normalizedEnvelope(sourceBounds: GeoBounds): NormalizedMapArea = area
}
