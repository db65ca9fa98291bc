/*
 * Creates a uniquely named "export-" directory under the session temporary directory and reports
 * it through a callback.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path

internal suspend fun createTemporaryCropDirectory(onCreated: (Path) -> Unit): Path {
    val directory = Files.createTempDirectory(PlatformDirectories.sessionTemporaryDirectory(), "export-")
    // The callback runs before returning, so the caller can track the directory for later cleanup.
    onCreated(directory)
    return directory
}
