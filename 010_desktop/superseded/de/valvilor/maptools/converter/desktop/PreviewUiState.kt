/*
 * Models the preview as one of four states: unavailable, loading with optional progress, ready
 * with a dataset and render index, or failed with a message.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.elevation.ElevationPreviewRaster
import de.valvilor.maptools.converter.core.preview.PreviewBuildProgress
import de.valvilor.maptools.converter.core.preview.PreviewDataset

internal sealed interface PreviewUiState {
    data object Unavailable : PreviewUiState

    /**
     * The defaults describe loading a single source without elevation, with no progress known yet.
     */
    data class Loading(
        val progress: PreviewBuildProgress? = null,
        val sourceIndex: Int = 1,
        val sourceCount: Int = 1,
        val elevation: Boolean = false,
    ) : PreviewUiState

    data class Ready(
        val dataset: PreviewDataset,
        val loadedFromCache: Boolean,
        val renderIndex: PreviewRenderIndex,
        val elevationPreview: ElevationPreviewRaster? = null,
        val mapSourceCount: Int = 0,
        val warnings: List<String> = emptyList(),
    ) : PreviewUiState

    data class Failed(val message: String) : PreviewUiState
}
