/*
 * Builds the detail preview datasets for the visible map area from the detail sources held in the
 * given state. A source is skipped only when its bounds are known and miss the visible area;
 * sources with unknown bounds are kept. Each kept source can add a map dataset, then a POI
 * dataset, in that order.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.mapsforge.MapsforgeMapSource
import de.valvilor.maptools.converter.core.preview.PreviewDataset

internal fun loadPreviewDetails(
    detailSourcesDelegate: MutableState<List<PreviewDetailSource>>,
    visibleBounds: GeoBounds,
    combinedBounds: GeoBounds?,
): List<PreviewDataset> =
    detailSourcesDelegate.value
        .filter { detailSource -> detailSource.input.bounds?.intersects(visibleBounds) != false }
        .flatMap { detailSource ->
            buildList {
                // requireNotNull throws IllegalArgumentException if a source has a map path while
                // combinedBounds is null.
                detailSource.mapPath?.let { mapPath ->
                    add(MapsforgeMapSource.loadDetailedPreview(mapPath, visibleBounds, requireNotNull(combinedBounds)))
                }
                // POI previews load only for the MAPSFORGE_POI input format and need a POI path,
                // with 120000 passed as a fixed argument.
                if (detailSource.input.format == InputFormat.MAPSFORGE_POI) {
                    detailSource.poiPath?.let { poiPath ->
                        add(MapsforgePoiSource.loadPreview(poiPath, visibleBounds, 120000))
                    }
                }
            }
        }
