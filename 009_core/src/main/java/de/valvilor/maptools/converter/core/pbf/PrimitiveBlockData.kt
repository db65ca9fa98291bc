/*
 * Holds one primitive block's nodes, ways and relations; statistics is rebuilt from the three list
 * sizes on each read.
 */
package de.valvilor.maptools.converter.core.pbf

internal data class PrimitiveBlockData(
    val nodes: List<OsmPreviewNode>,
    val ways: List<OsmPreviewWay>,
    val relations: List<OsmPreviewRelation>,
) {
    val statistics: PrimitiveBlockStatistics
        get() = PrimitiveBlockStatistics(
            nodeCount = nodes.size,
            wayCount = ways.size,
            relationCount = relations.size,
        )
}
