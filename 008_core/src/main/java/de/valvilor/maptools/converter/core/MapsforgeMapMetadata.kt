package de.valvilor.maptools.converter.core

/** Header data of a Mapsforge .map file. */
data class MapsforgeMapMetadata(
    val bounds: GeoBounds,
    val fileVersion: Int,
    val zoomLevelMin: Int,
    val zoomLevelMax: Int,
    val createdBy: String?,
    val languagesPreference: String?,
)
