/*
 * Pairs an exported output's path with its size in bytes.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Path

data class ExportedOutput(
    val path: Path,
    val sizeBytes: Long,
)
