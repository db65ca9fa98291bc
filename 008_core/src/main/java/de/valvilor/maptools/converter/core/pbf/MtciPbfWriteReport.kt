/*
 * Summary of one PBF write: element counts, data blocks, output bytes, elapsed time and topology
 * warnings.
 */
package de.valvilor.maptools.converter.core.pbf

public data class MtciPbfWriteReport(
    public val nodeCount: Long,
    public val wayCount: Long,
    public val relationCount: Long,
    public val dataBlockCount: Int,
    public val outputBytes: Long,
    public val elapsedMillis: Long,
    public val topologyWarnings: Long = 0,
)
