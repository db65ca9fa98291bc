package de.valvilor.maptools.converter.core.preview

/** Steps of a preview build: scanning the source, then decoding it into preview geometry. */
enum class PreviewBuildPhase {
    SCANNING,
    BUILDING_GEOMETRIES,
}
