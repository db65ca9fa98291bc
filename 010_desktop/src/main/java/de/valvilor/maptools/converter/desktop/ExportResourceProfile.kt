/*
 * Resource readings for an export, plus the parallel Mapsforge output decision.
 */
package de.valvilor.maptools.converter.desktop

internal data class ExportResourceProfile(
    val availableProcessors: Int,
    val totalMemoryBytes: Long,
    val freeMemoryBytes: Long,
    val parallelMapsforgeOutputs: Boolean
)
