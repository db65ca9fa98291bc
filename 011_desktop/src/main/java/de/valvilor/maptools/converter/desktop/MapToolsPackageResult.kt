/*
 * Holds a written package's path, byte size and manifest.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Path

data class MapToolsPackageResult(
    val path: Path,
    val sizeBytes: Long,
    val manifest: MapToolsPackageManifest
)
