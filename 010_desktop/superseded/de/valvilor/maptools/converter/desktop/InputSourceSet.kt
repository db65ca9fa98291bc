/*
 * Groups input files by kind and derives which sources to select or preview and which data kinds
 * are present.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.InputFileInfo

data class InputSourceSet(
    val mapSources: List<InputFileInfo>,
    val poiSources: List<InputFileInfo>,
    val elevationSources: List<InputFileInfo>,
) {
    val selectionSources: List<InputFileInfo>
        get() = mapSources + poiSources + elevationSources

    /**
     * Falls back to POI files only when no map file is given; elevation files never feed the
     * preview.
     */
    val previewSources: List<InputFileInfo>
        get() = if (mapSources.isEmpty()) poiSources else mapSources

    val isPoiOnly: Boolean
        get() = mapSources.isEmpty() && poiSources.isNotEmpty() && elevationSources.isEmpty()

    val isElevationOnly: Boolean
        get() = mapSources.isEmpty() && poiSources.isEmpty() && elevationSources.isNotEmpty()

    val hasPoiCompanion: Boolean
        get() = mapSources.isNotEmpty() && poiSources.isNotEmpty()

    val hasMapData: Boolean
        get() = mapSources.isNotEmpty()

    /**
     * Counts map files as POI data too, so this is true for a map alone with no POI file.
     */
    val hasPoiData: Boolean
        get() = poiSources.isNotEmpty() || mapSources.isNotEmpty()

    val hasElevationData: Boolean
        get() = elevationSources.isNotEmpty()
}
