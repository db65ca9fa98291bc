package de.valvilor.maptools.converter.core.preview

/** Progress of one phase; total is 0 while it is not yet known. */
data class PreviewBuildProgress(
    val phase: PreviewBuildPhase,
    val completed: Int,
    val total: Int,
)
