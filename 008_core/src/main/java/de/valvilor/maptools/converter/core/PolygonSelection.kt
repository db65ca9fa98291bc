/*
 * Wraps a vertex list as a selection whose polygon region is built once at construction and
 * returned for any source bounds. Its normalized envelope is the polygon's bounding box clipped to
 * the source bounds and then mapped into the source's normalized coordinates. A polygon entirely
 * outside the source fails the require.
 */
package de.valvilor.maptools.converter.core

import kotlin.math.max
import kotlin.math.min

public data class PolygonSelection(
    public val vertices: List<GeoCoordinate>,
) : MapSelectionShape {
    private val region = GeoPolygonRegion(vertices)

    override fun toGeoRegion(sourceBounds: GeoBounds): GeoSelectionRegion = region

    override fun normalizedEnvelope(sourceBounds: GeoBounds): NormalizedMapArea {
        require(sourceBounds.intersects(region.bounds)) {
            "Das Polygon liegt außerhalb der geladenen Quelldaten."
        }
        // Intersection of the two boxes. Example: source west 5 and polygon west 3 give west 5.
        val clipped =
            GeoBounds(
                west = max(sourceBounds.west, region.bounds.west),
                south = max(sourceBounds.south, region.bounds.south),
                east = min(sourceBounds.east, region.bounds.east),
                north = min(sourceBounds.north, region.bounds.north),
            )
        return sourceBounds.normalizedAreaFor(clipped)
    }
}
