/*
 * Sorts a flat file list into an InputSourceSet by format; a file whose format matches no filter
 * is left out.
 */
@file:JvmName("InputSourceSetKt")

package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat

fun List<InputFileInfo>.toInputSourceSet(): InputSourceSet = InputSourceSet(
    mapSources = filter { it.format.isMapData },
    poiSources = filter { it.format == InputFormat.MAPSFORGE_POI },
    elevationSources = filter { it.format.isElevationData },
    rasterImageSources = filter { it.format.isRasterImageData },
)
