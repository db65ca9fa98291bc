/*
 * Creates a fresh, uniquely named "export-" directory inside the session temporary directory.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path

internal fun createExportDirectory(): Path = Files.createTempDirectory(
    PlatformDirectories.sessionTemporaryDirectory(),
    "export-"
)
