/*
 * Deletes the prepared input, the source inputs and the crop directory, each file together with
 * its .partial sibling, and wraps any thrown exception in the returned Result.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.internal.Ref

internal fun deleteTemporaryInputs(
    temporaryMapsforgeInput: Ref.ObjectRef<java.nio.file.Path?>,
    temporarySourceInputs: List<Path>,
    temporaryCropDirectory: Ref.ObjectRef<java.nio.file.Path?>,
): Result<Boolean?> =
    runCatching {
        // The .partial sibling goes first, and a holder with no value skips this step.
        temporaryMapsforgeInput.element?.let { temporaryInput ->
            Files.deleteIfExists(temporaryInput.resolveSibling("${temporaryInput.fileName}.partial"))
            Files.deleteIfExists(temporaryInput)
        }
        temporarySourceInputs.forEach { temporaryInput ->
            Files.deleteIfExists(temporaryInput.resolveSibling("${temporaryInput.fileName}.partial"))
            Files.deleteIfExists(temporaryInput)
        }
        // This last deletion decides the value, which is null if no directory was recorded; a
        // non-empty directory makes deleteIfExists throw.
        temporaryCropDirectory.element?.let { temporaryDirectory -> Files.deleteIfExists(temporaryDirectory) }
    }
