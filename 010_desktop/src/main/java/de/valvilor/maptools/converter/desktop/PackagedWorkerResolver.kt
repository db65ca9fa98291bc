/*
 * Finds the bundled worker executable from the Compose resources directory property. On Windows it
 * climbs two parents and looks for maptools-worker.exe; elsewhere it climbs three parents and
 * looks for bin/maptools-worker. It returns null when the property is null or blank, when a parent
 * is missing, or when the exists check rejects the path. Callers can override the property, the OS
 * name and the exists check.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path

internal object PackagedWorkerResolver {
    fun find(
        resourcesDirectory: String? = System.getProperty("compose.application.resources.dir"),
        osName: String = System.getProperty("os.name"),
        exists: (Path) -> Boolean = Files::isRegularFile,
    ): Path? {
        if (resourcesDirectory.isNullOrBlank()) return null
        val resources = Path.of(resourcesDirectory)
        // The resources directory lies two levels (Windows) or three levels below the application root.
        val platformDirectory = if (osName.startsWith("Windows", ignoreCase = true)) {
            resources.parent?.parent
        } else {
            resources.parent?.parent?.parent
        } ?: return null
        val candidate = if (osName.startsWith("Windows", ignoreCase = true)) {
            platformDirectory.resolve("maptools-worker.exe")
        } else {
            platformDirectory.resolve("bin").resolve("maptools-worker")
        }
        return candidate.takeIf(exists)
    }
}
