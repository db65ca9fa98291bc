/*
 * One export progress reading: a message, a progress value and an optional phase.
 */
package de.valvilor.maptools.converter.desktop

internal data class ExportProgressSnapshot(
    val message: String,
    val progress: Float,
    val phase: String?
)
