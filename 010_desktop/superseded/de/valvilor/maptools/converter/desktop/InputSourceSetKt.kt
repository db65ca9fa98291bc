/*
 * Splits a file list into an InputSourceSet by format; each filter keeps the list order, and files
 * matching none of the three tests are left out.
 */
@file:JvmName("InputSourceSetKt")

package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat

fun List<InputFileInfo>.toInputSourceSet(): InputSourceSet {
    val mapSources = filter { it.format.isMapData() }
    val poiSources = filter { it.format == InputFormat.MAPSFORGE_POI }
    val elevationSources = filter { it.format.isElevationData() }

    return InputSourceSet(
        mapSources = mapSources,
        poiSources = poiSources,
        elevationSources = elevationSources,
    )
}
