/*
 * Estimates how much of a source map file one or more selection shapes cover, both for each shape
 * and for all of them together. For each shape, estimateIndices asks the render index for
 * candidates inside the shape's envelope and keeps only those lying inside the shape's exact
 * region. estimate adds the kept indices to per-kind sets, so objects selected by several shapes
 * count once in the total. estimateFor turns a selected count into a share of the preview and
 * scales the source object count and byte size by that share.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.preview.PreviewDataset
import de.valvilor.maptools.converter.core.toGeoRegions
import de.valvilor.maptools.converter.core.unionAreaSquareKilometers
import kotlin.math.roundToLong

internal object PreviewSelectionEstimator {
    /**
     * With no shapes it returns no per-shape estimates and an all-zero total, without reading the
     * dataset or index.
     */
    fun estimate(dataset: PreviewDataset, renderIndex: PreviewRenderIndex, shapes: List<MapSelectionShape>, sourceBounds: GeoBounds, sourceSizeBytes: Long): SelectionEstimateSummary {
        if (shapes.isEmpty()) {
            return SelectionEstimateSummary(emptyList(), SelectionEstimate(0, 0, 0, 0))
        }

        // Preview objects (points plus polylines) are the denominator of every share, and the
        // source counts are what the share is applied to.
        val totalPreviewObjects = dataset.points.size + dataset.polylines.size
        val totalSourceObjects = dataset.sourceNodeCount + dataset.sourceWayCount
        // These sets remove duplicates across shapes: if one shape selects lines {1,2} and another
        // selects {2,3}, the union counts 3 lines, not 4.
        val unionAreas = HashSet<Int>()
        val unionLines = HashSet<Int>()
        val unionPoints = HashSet<Int>()
        val areaEstimates = shapes.map { shape ->
            val selected = estimateIndices(sourceBounds, renderIndex, dataset, shape)
            unionAreas += selected.areaIndices
            unionLines += selected.lineIndices
            unionPoints += selected.pointIndices
            estimateFor(
                previewObjects = selected.count,
                totalPreviewObjects = totalPreviewObjects,
                fallbackAreaFraction = listOf(shape.toGeoRegion(sourceBounds)).unionAreaSquareKilometers(sourceBounds) /
                    listOf<GeoSelectionRegion>(GeoRectangleRegion(sourceBounds)).unionAreaSquareKilometers(),
                sourceObjects = totalSourceObjects,
                sourceSizeBytes = sourceSizeBytes,
            )
        }
        // This union count feeds the total estimate, so overlapping shapes never push the total
        // above the sum of the per-shape counts.
        val unionPreviewObjects = unionAreas.size + unionLines.size + unionPoints.size

        return SelectionEstimateSummary(
            areas = areaEstimates,
            total = estimateFor(
                previewObjects = unionPreviewObjects,
                totalPreviewObjects = totalPreviewObjects,
                fallbackAreaFraction = shapes.toGeoRegions(sourceBounds).unionAreaSquareKilometers(sourceBounds) /
                    listOf<GeoSelectionRegion>(GeoRectangleRegion(sourceBounds)).unionAreaSquareKilometers(),
                sourceObjects = totalSourceObjects,
                sourceSizeBytes = sourceSizeBytes,
            ),
        )
    }

    // Uses the share of preview objects when the preview has any, otherwise the share of the covered area.
    private fun estimateFor(previewObjects: Int, totalPreviewObjects: Int, fallbackAreaFraction: Double, sourceObjects: Long, sourceSizeBytes: Long): SelectionEstimate {
        // Example: 30 of 120 preview objects gives 0.25, so a 2,000,000-byte source yields 500,000
        // bytes and a range of 325,000 to 700,000.
        val fraction = if (totalPreviewObjects > 0) previewObjects.toDouble() / totalPreviewObjects else fallbackAreaFraction
        // The clamp keeps estimates from exceeding the source's object count and size.
        val bounded = fraction.coerceIn(0.0, 1.0)
        val fileSizeBytes = sourceSizeBytes * bounded
        return SelectionEstimate(
            previewObjectCount = previewObjects,
            estimatedSourceObjectCount = (sourceObjects * bounded).roundToLong(),
            estimatedSizeLowerBytes = (fileSizeBytes * 0.65).roundToLong(),
            estimatedSizeUpperBytes = (fileSizeBytes * 1.40).roundToLong(),
        )
    }

    // Coordinates are stored as (longitude, latitude) pairs; any vertex inside the region counts.
    private fun polylineInside(dataset: PreviewDataset, region: GeoSelectionRegion, index: Int): Boolean {
        val coordinates = dataset.polylines[index].coordinates
        // The loop steps through pairs, and the second value of each pair is passed first because
        // contains takes latitude before longitude, as in the point check below.
        for (coordinate in coordinates.indices step 2) {
            if (region.contains(coordinates[coordinate + 1], coordinates[coordinate])) {
                return true
            }
        }
        return false
    }

    private fun estimateIndices(
        sourceBounds: GeoBounds,
        renderIndex: PreviewRenderIndex,
        dataset: PreviewDataset,
        shape: MapSelectionShape,
    ): SelectedPreviewIndices {
        // The envelope is a cheap rectangle prefilter for the index query, and the region is the
        // exact test applied to each candidate.
        val envelope = shape.normalizedEnvelope(sourceBounds)
        val region = shape.toGeoRegion(sourceBounds)
        // Area indices are checked with polylineInside, so they index dataset.polylines just as
        // line indices do.
        val areaIndices = renderIndex.queryAreaIndices(envelope.left, envelope.top, envelope.right, envelope.bottom)
            .filter { polylineInside(dataset, region, it) }
            .toSet()
        val lineIndices = renderIndex.queryLineIndices(envelope.left, envelope.top, envelope.right, envelope.bottom)
            .filter { polylineInside(dataset, region, it) }
            .toSet()
        val pointIndices = renderIndex.queryPointIndices(envelope.left, envelope.top, envelope.right, envelope.bottom)
            .filter {
                val point = dataset.points[it]
                region.contains(point.latitude, point.longitude)
            }
            .toSet()
        return SelectedPreviewIndices(areaIndices, lineIndices, pointIndices)
    }

    private data class SelectedPreviewIndices(val areaIndices: Set<Int>, val lineIndices: Set<Int>, val pointIndices: Set<Int>) {
        val count: Int
            get() = areaIndices.size + lineIndices.size + pointIndices.size
    }
}
