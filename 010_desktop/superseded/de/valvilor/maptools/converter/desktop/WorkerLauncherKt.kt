@file:JvmName("WorkerLauncherKt")

package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.MapsforgeProcessorType

/**
 * Picks the processor to retry with based on the failure log, or null if no fallback applies.
 */
fun mapsforgeFallbackProcessor(
    primaryProcessor: MapsforgeProcessorType,
    failureLog: String,
    allowRamFallback: Boolean,
): MapsforgeProcessorType? = when {
    // A RAM run that ran out of heap is retried with HD.
    primaryProcessor == MapsforgeProcessorType.RAM && "OutOfMemoryError" in failureLog ->
        MapsforgeProcessorType.HD
    // An HD run that fails in the Add stage is retried with RAM, but only when the caller allows
    // it.
    primaryProcessor == MapsforgeProcessorType.HD &&
        allowRamFallback &&
        "Cannot begin reading in Add stage" in failureLog ->
        MapsforgeProcessorType.RAM
    else -> null
}
