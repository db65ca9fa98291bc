/*
 * Looks up preview labels matching the current search text across the given detail sources.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.preview.PreviewLabel

internal fun findAreaSearchLabels(
    detailSources: List<PreviewDetailSource>,
    searchQuery: MutableState<String>
): List<PreviewLabel> {
    return PreviewSearch.findPoiDatabases(
        detailSources,
        searchQuery.value
    )
}
