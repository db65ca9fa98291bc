/*
 * Models the export as a closed set of states: idle, running with optional progress and phase,
 * completed with outputs and logs, or failed.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Path

sealed interface ExportUiState {
    data object Idle : ExportUiState

    data class Running(
        val message: String,
        val progress: Float? = null,
        val phase: String? = null,
    ) : ExportUiState

    data class Completed(
        val outputs: List<ExportedOutput>,
        val logs: List<Path>,
    ) : ExportUiState

    data class Failed(
        val message: String,
        val logs: List<Path> = emptyList(),
    ) : ExportUiState
}
