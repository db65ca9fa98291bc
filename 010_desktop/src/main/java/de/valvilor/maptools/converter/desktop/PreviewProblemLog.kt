/*
 * Appends a report of one preview failure to preview.log in the platform log directory, with a
 * timestamp, the source path and the stack trace, and returns that file, or null if any step
 * fails.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.InputFileInfo
import java.io.PrintWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant

object PreviewProblemLog {
    fun append(source: InputFileInfo?, exception: Throwable): Path? {
        // runCatching turns any failure here, including creating the directory or opening the
        // file, into a null result instead of an exception.
        return runCatching {
            val directory = PlatformDirectories.logDirectory()
            Files.createDirectories(directory)
            val file = directory.resolve("preview.log")
            Files.newBufferedWriter(
                file,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
            ).use { writer ->
                writer.appendLine("${Instant.now()} Vorschaufehler")
                // A null source stands for the combined preview, so a placeholder is written in
                // place of a path.
                writer.appendLine("Datei: ${source?.path ?: "<kombinierte Vorschau>"}")
                val printer = PrintWriter(writer)
                exception.printStackTrace(printer)
                printer.flush()
                writer.appendLine()
            }
            file
        }.getOrNull()
    }
}
