/*
 * Counts of nodes, ways and relations in one primitive block.
 */
package de.valvilor.maptools.converter.core.pbf

internal data class PrimitiveBlockStatistics(
    val nodeCount: Int,
    val wayCount: Int,
    val relationCount: Int,
)
