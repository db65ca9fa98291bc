/*
 * Deletes temporary inputs and the crop directory, capturing any I/O failure in the returned
 * Result instead of throwing.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path

internal fun cleanupTemporaryInputs(
    temporaryMapsforgeInput: Path?,
    temporarySourceInputs: List<Path>,
    temporaryCropDirectory: Path?
): Result<Boolean?> = runCatching {
    // Each temporary input may have a ".partial" sibling left behind.
    temporaryMapsforgeInput?.let {
        Files.deleteIfExists(it.resolveSibling("${it.fileName}.partial"))
        Files.deleteIfExists(it)
    }
    temporarySourceInputs.forEach {
        Files.deleteIfExists(it.resolveSibling("${it.fileName}.partial"))
        Files.deleteIfExists(it)
    }
    // Supplies the Result value: null without a crop directory, otherwise whether one was deleted.
    temporaryCropDirectory?.let(Files::deleteIfExists)
}
