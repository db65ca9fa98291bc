/*
 * Models the preview pane as one of four states: unavailable, loading with optional build
 * progress, ready with a dataset and render index, or failed with a message. Because the interface
 * is sealed, a `when` over these states can be exhaustive.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.elevation.ElevationPreviewRaster
import de.valvilor.maptools.converter.core.preview.PreviewBuildProgress
import de.valvilor.maptools.converter.core.preview.PreviewDataset
import de.valvilor.maptools.converter.core.raster.RasterImagePreview

internal sealed interface PreviewUiState {
    data object Unavailable : PreviewUiState

    /**
     * Progress may be null, and sourceIndex and sourceCount both default to 1, so a load with one
     * source can leave them out.
     */
    data class Loading(
        val progress: PreviewBuildProgress?,
        val sourceIndex: Int = 1,
        val sourceCount: Int = 1,
        val elevation: Boolean = false,
        val rasterImage: Boolean = false,
    ) : PreviewUiState

    /**
     * Elevation and raster image previews default to null and warnings to an empty list.
     */
    data class Ready(
        val dataset: PreviewDataset,
        val loadedFromCache: Boolean,
        val renderIndex: PreviewRenderIndex,
        val elevationPreview: ElevationPreviewRaster? = null,
        val rasterImagePreview: RasterImagePreview? = null,
        val mapSourceCount: Int = 0,
        val warnings: List<String> = emptyList(),
    ) : PreviewUiState

    data class Failed(val message: String) : PreviewUiState
}
