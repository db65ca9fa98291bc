/*
 * Describes one input file by path, name, size and detected format, with optional per-format
 * metadata; bounds are taken from PBF, Mapsforge map, Mapsforge POI, then elevation metadata.
 */
package de.valvilor.maptools.converter.core

data class InputFileInfo(
    val path: String,
    val name: String,
    val sizeBytes: Long,
    val format: InputFormat,
    val pbfMetadata: PbfHeaderMetadata? = null,
    val mapsforgeMetadata: MapsforgeMapMetadata? = null,
    val mapsforgePoiMetadata: MapsforgePoiMetadata? = null,
    val elevationMetadata: ElevationMetadata? = null,
) {
    // Bounds from the first metadata source that provides them.
    val bounds: GeoBounds?
        get() =
            pbfMetadata?.bounds
                ?: mapsforgeMetadata?.bounds
                ?: mapsforgePoiMetadata?.bounds
                ?: elevationMetadata?.bounds
}
