/*
 * Counts of nodes, ways and relations found while reading.
 */
package de.valvilor.maptools.converter.core.mtci

data class MtciReadStatistics(
    val nodeCount: Long,
    val wayCount: Long,
    val relationCount: Long,
)
