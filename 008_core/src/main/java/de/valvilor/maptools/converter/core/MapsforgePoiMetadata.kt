package de.valvilor.maptools.converter.core

/** Metadata of a Mapsforge .poi database. */
data class MapsforgePoiMetadata(
    val bounds: GeoBounds,
    val schemaVersion: Int,
    val poiCount: Long,
    val writerVersion: String?,
)
