/*
 * Holds what a map preview draws (bounds, points, polylines and optional labels) plus source node
 * and way counts.
 */
package de.valvilor.maptools.converter.core.preview

import de.valvilor.maptools.converter.core.GeoBounds

public data class PreviewDataset(
    val bounds: GeoBounds,
    val points: List<PreviewPoint>,
    val polylines: List<PreviewPolyline>,
    val sourceNodeCount: Long,
    val sourceWayCount: Long,
    val labels: List<PreviewLabel> = emptyList(),
)
