/*
 * Bundles the bounds, the ID sets of nodes, ways and relations, visit counters, a relation closure
 * pass count and elapsed milliseconds into one immutable value, which summaryJson condenses into
 * JSON text.
 */
package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.GeoBounds

data class MtciSpatialSelection(
    val bounds: GeoBounds,
    val nodesInsideBounds: Set<Long>,
    val requiredNodeIds: Set<Long>,
    val selectedWayIds: Set<Long>,
    val selectedRelationIds: Set<Long>,
    val visitedNodes: Long,
    val visitedWays: Long,
    val visitedRelations: Long,
    val relationClosurePasses: Int,
    val elapsedMillis: Long
) {
    /**
     * Emits only the size of each ID set, not the IDs themselves; trimIndent removes the shared
     * leading whitespace of the raw string, then a final newline is appended.
     */
    fun summaryJson(): String = """
        {
          "bounds": {"west": ${bounds.west}, "south": ${bounds.south}, "east": ${bounds.east}, "north": ${bounds.north}},
          "visitedNodes": $visitedNodes,
          "visitedWays": $visitedWays,
          "visitedRelations": $visitedRelations,
          "nodesInsideBounds": ${nodesInsideBounds.size},
          "requiredNodeIds": ${requiredNodeIds.size},
          "selectedWayIds": ${selectedWayIds.size},
          "selectedRelationIds": ${selectedRelationIds.size},
          "relationClosurePasses": $relationClosurePasses,
          "elapsedMillis": $elapsedMillis
        }
    """.trimIndent() + "\n"
}
