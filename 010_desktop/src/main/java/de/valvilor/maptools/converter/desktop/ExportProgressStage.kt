/*
 * A keyed, weighted export step tagged with an ExportProgressKind.
 */
package de.valvilor.maptools.converter.desktop

internal data class ExportProgressStage(
    val key: String,
    val kind: ExportProgressKind,
    val weight: Double
)
