package de.valvilor.maptools.converter.core.mtci

/** Progress of one selection pass: objects visited so far and the matches found. */
data class MtciSpatialProgress(
    val phase: MtciSpatialPhase,
    val visitedObjects: Long,
    val selectedObjects: Long,
)
