package de.valvilor.maptools.converter.core.preview

import de.valvilor.maptools.converter.core.GeoBounds

/** Merges several preview datasets (one per source) into one dataset for the given bounds. */
object PreviewDatasetCombiner {
    fun combine(bounds: GeoBounds, datasets: List<PreviewDataset>): PreviewDataset = PreviewDataset(
        bounds = bounds,
        points = datasets.flatMap { it.points },
        polylines = datasets.flatMap { it.polylines },
        sourceNodeCount = datasets.sumOf { it.sourceNodeCount },
        sourceWayCount = datasets.sumOf { it.sourceWayCount },
        labels = datasets.flatMap { it.labels }.sortedByDescending { it.importance },
    )
}
