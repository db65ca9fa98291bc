package de.valvilor.maptools.converter.core.preview

/** Preview styling classes; the ordinal indexes per-class budgets and stable hashes. */
enum class PreviewFeatureClass {
    MAJOR_ROAD,
    MINOR_ROAD,
    LOCAL_ROAD,
    PATH,
    RAILWAY,
    WATERWAY,
    LAND,
    BUILDING,
    WATER_AREA,
    URBAN_AREA,
    POI,
}
