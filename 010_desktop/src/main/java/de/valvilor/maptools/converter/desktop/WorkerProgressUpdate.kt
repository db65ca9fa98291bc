/*
 * Carries a status message with an optional progress value and phase label.
 */
package de.valvilor.maptools.converter.desktop

internal data class WorkerProgressUpdate(
    val message: String,
    val progress: Float? = null,
    val phase: String? = null,
)
