/*
 * Picks a second Mapsforge processor after a failed run by scanning its log, names the reason for
 * the switch, and records that switch in the log file and through a listener.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.MapsforgeProcessorType

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlin.text.Charsets

/**
 * Substring looked for in an HD failure log.
 */
private const val KNOWN_HD_STORE_FINALIZATION_ERROR =
    "Cannot begin reading in Add stage"

internal fun mapsforgeFallbackProcessor(
    primaryProcessor: MapsforgeProcessorType,
    failureLog: String,
    allowRamFallback: Boolean,
): MapsforgeProcessorType? =
    when {
        // A RAM run whose log contains OutOfMemoryError is retried with HD.
        primaryProcessor == MapsforgeProcessorType.RAM &&
            failureLog.contains("java.lang.OutOfMemoryError") -> MapsforgeProcessorType.HD

        // HD falls back to RAM only if the caller allows it and the known error appears; any other
        // case returns null, meaning no retry.
        primaryProcessor == MapsforgeProcessorType.HD &&
            allowRamFallback &&
            failureLog.contains(KNOWN_HD_STORE_FINALIZATION_ERROR) -> MapsforgeProcessorType.RAM

        else -> null
    }

/**
 * Exhaustive over the enum, so each processor type must map to a reason.
 */
internal fun mapsforgeFallbackReason(primaryProcessor: MapsforgeProcessorType): String =
    when (primaryProcessor) {
        MapsforgeProcessorType.RAM -> "out-of-memory"
        MapsforgeProcessorType.HD -> "known-hd-store-finalization-error"
    }

// Failures while writing the log file or notifying the listener are ignored.
internal fun reportMapsforgeFallback(
    logPath: Path,
    message: String,
    onLogLine: (String) -> Unit,
) {
    runCatching {
        // With only APPEND, the file must already exist.
        Files.writeString(
            logPath,
            "$message${System.lineSeparator()}",
            Charsets.UTF_8,
            StandardOpenOption.APPEND,
        )
    }
    // Runs separately, so the listener still gets the message when the write fails.
    runCatching { onLogLine(message) }
}
