package de.valvilor.maptools.converter.core.elevation

import java.nio.file.Path

/** Location of the PROJ runtime library and its data directory. */
internal data class ProjRuntimeLocation(
    val library: Path,
    val dataDirectory: Path,
)
