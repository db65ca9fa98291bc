/*
 * Holds the counts from a POI merge run: input, output and duplicate records.
 */
package de.valvilor.maptools.converter.worker

data class PoiMergeReport(
    val sourceCount: Long,
    val outputCount: Long,
    val duplicateCount: Long
)
