/*
 * Totals returned by MtciPbfWriter.write, which the command-line entry prints as its completion
 * line.
 */
package de.valvilor.maptools.converter.core.pbf

public data class MtciPbfWriteReport(
    val nodeCount: Long,
    val wayCount: Long,
    val relationCount: Long,
    val dataBlockCount: Int,
    val outputBytes: Long,
    val elapsedMillis: Long,
)
