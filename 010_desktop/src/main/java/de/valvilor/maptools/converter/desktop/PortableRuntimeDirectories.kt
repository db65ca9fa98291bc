/*
 * Carries the application directory, the session temporary directory and the removed legacy byte
 * count together.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Path

data class PortableRuntimeDirectories(
    val applicationDirectory: Path,
    val sessionTemporaryDirectory: Path,
    val removedLegacyBytes: Long,
)
