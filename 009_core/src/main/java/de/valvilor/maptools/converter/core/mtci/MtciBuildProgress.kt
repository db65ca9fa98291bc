/*
 * Snapshot of build progress: blocks finished out of total, plus element counts.
 */
package de.valvilor.maptools.converter.core.mtci

data class MtciBuildProgress(
    val completedBlocks: Int,
    val totalBlocks: Int,
    val nodeCount: Long,
    val wayCount: Long,
    val relationCount: Long,
)
