/*
 * Holds one imported reference file's geometry and bounds. When it is built, it sorts the segments
 * that form a valid polygon into a closed group and an open group.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoCoordinate
import java.nio.file.Path

data class ReferenceSelectionOverlay(
    val file: Path,
    val format: ReferenceFileFormat,
    val segments: List<ReferenceSegment>,
    val waypoints: List<GeoCoordinate>,
    val points: List<GeoCoordinate>,
    val bounds: GeoBounds,
) {
    /**
     * polygonOrNull is run once for each segment here, and the polygon it builds is discarded.
     */
    val polygonSegments: List<ReferenceSegment> = segments.filter { it.polygonOrNull() != null }
    val closedPolygonSegments: List<ReferenceSegment> = polygonSegments.filter { it.isClosed }
    /**
     * These are valid polygons whose ends are more than 0.05 km apart.
     */
    val openPolygonSegments: List<ReferenceSegment> = polygonSegments.filterNot { it.isClosed }
}
