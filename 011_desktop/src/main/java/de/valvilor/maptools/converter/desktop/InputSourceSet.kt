/*
 * Holds input files sorted into four role groups and derives flags from which groups are empty.
 * Each "only" flag is true only when exactly its own group has files.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.internal.StabilityInferred
import de.valvilor.maptools.converter.core.InputFileInfo

@StabilityInferred(parameters = 1)
data class InputSourceSet(
    val mapSources: List<InputFileInfo>,
    val poiSources: List<InputFileInfo>,
    val elevationSources: List<InputFileInfo>,
    val rasterImageSources: List<InputFileInfo>,
) {
    /**
     * Concatenated in the order map, POI, elevation, raster; a file that is in more than one group
     * appears more than once.
     */
    val selectionSources: List<InputFileInfo>
        get() = mapSources + poiSources + elevationSources + rasterImageSources

    /**
     * Falls back to POI sources only when there are no map sources at all.
     */
    val previewSources: List<InputFileInfo>
        get() = mapSources.ifEmpty { poiSources }

    val isPoiOnly: Boolean
        get() = mapSources.isEmpty() && poiSources.isNotEmpty() && elevationSources.isEmpty() && rasterImageSources.isEmpty()

    val isElevationOnly: Boolean
        get() = mapSources.isEmpty() && poiSources.isEmpty() && elevationSources.isNotEmpty() && rasterImageSources.isEmpty()

    val isRasterImageOnly: Boolean
        get() = mapSources.isEmpty() && poiSources.isEmpty() && elevationSources.isEmpty() && rasterImageSources.isNotEmpty()

    val hasPoiCompanion: Boolean
        get() = mapSources.isNotEmpty() && poiSources.isNotEmpty()

    val hasMapData: Boolean
        get() = mapSources.isNotEmpty()

    /**
     * Any map source counts as POI data, even when there are no dedicated POI files.
     */
    val hasPoiData: Boolean
        get() = poiSources.isNotEmpty() || mapSources.isNotEmpty()

    val hasElevationData: Boolean
        get() = elevationSources.isNotEmpty()

    val hasRasterImageData: Boolean
        get() = rasterImageSources.isNotEmpty()
}
