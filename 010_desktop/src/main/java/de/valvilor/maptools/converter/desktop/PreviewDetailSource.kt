/*
 * Pairs an input file with the Mapsforge map and POI files a preview reads.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.InputFileInfo
import java.nio.file.Path

data class PreviewDetailSource(
    val input: InputFileInfo,
    val mapPath: Path?,
    val poiPath: Path? = null,
)
