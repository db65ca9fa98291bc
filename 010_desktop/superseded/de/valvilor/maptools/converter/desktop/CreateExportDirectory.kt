/*
 * Creates a fresh export- prefixed temporary directory under the session temporary directory,
 * without recording it anywhere.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path

private fun createExportDirectory(): Path = Files.createTempDirectory(PlatformDirectories.sessionTemporaryDirectory(), "export-")
