/*
 * Holds one selection's preview object count, estimated source object count and a lower-to-upper
 * byte size range.
 */
package de.valvilor.maptools.converter.desktop

internal data class SelectionEstimate(
    val previewObjectCount: Int,
    val estimatedSourceObjectCount: Long,
    val estimatedSizeLowerBytes: Long,
    val estimatedSizeUpperBytes: Long,
)
