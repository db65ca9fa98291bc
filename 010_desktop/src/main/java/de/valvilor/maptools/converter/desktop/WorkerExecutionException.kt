package de.valvilor.maptools.converter.desktop

import java.nio.file.Path

/**
 * Enthält die Worker-Meldung zusammen mit einem Diagnosepfad.
 */
class WorkerExecutionException(
    message: String,
    val logPath: Path,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
