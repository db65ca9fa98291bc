/*
 * Creates an export- prefixed temporary directory under the session temporary directory and stores
 * it in the shared holder.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.internal.Ref

/**
 * The holder is set only after creation succeeds, so a failed creation leaves its previous value.
 */
private fun createCropDirectory(temporaryCropDirectory: Ref.ObjectRef<Path?>): Path =
    Files.createTempDirectory(PlatformDirectories.sessionTemporaryDirectory(), "export-").also { directory ->
        temporaryCropDirectory.element = directory
    }
