package de.valvilor.maptools.converter.core.mtci

/** Passes of the spatial selection, in the order they run. */
enum class MtciSpatialPhase {
    NODES,
    WAYS,
    RELATIONS,
    RELATION_DEPENDENCIES,
    WAY_DEPENDENCIES,
}
