/*
 * Reads nodes, ways and relations through MtciReader in that order and records every seen ID in a
 * hash set. It counts repeats and references that do not resolve, then returns them in an
 * MtciIntegrityReport. Node reading finishes before any way is read, so way node checks run
 * against the full node set.
 */
package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.pbf.OsmPreviewRelation
import de.valvilor.maptools.converter.core.pbf.OsmRelationMemberType

import java.nio.file.Path

/**
 * Checks a complete intermediate for duplicate IDs and unresolved way node and relation member references.
 *
 * Relations are collected first and checked afterwards, so members referring to relations
 * that appear later are accepted.
 */
object MtciIntegrityValidator {
    fun validate(directory: Path): MtciIntegrityReport {
        val seenNodes = HashSet<Long>()
        val seenWays = HashSet<Long>()
        val seenRelations = HashSet<Long>()
        // All relations are kept in memory so member checks can run once every relation ID is
        // known; memory use grows with the number of relations.
        val relations = ArrayList<OsmPreviewRelation>()
        var duplicateNodes = 0L
        var duplicateWays = 0L
        var duplicateRelations = 0L
        var missingWayNodes = 0L
        val nodeCount = MtciReader.forEachNode(directory) { node ->
            if (!seenNodes.add(node.id)) duplicateNodes++
        }
        val wayCount = MtciReader.forEachWay(directory) { way ->
            if (!seenWays.add(way.id)) duplicateWays++
            way.nodeIds.forEach { nodeId ->
                if (nodeId !in seenNodes) missingWayNodes++
            }
        }
        val relationCount = MtciReader.forEachRelation(directory) { relation ->
            if (!seenRelations.add(relation.id)) duplicateRelations++
            relations.add(relation)
        }
        var missingRelationMembers = 0L
        relations.forEach { relation ->
            relation.members.forEach { member ->
                val available = when (member.type) {
                    // Node and way members are checked against sets that were complete before
                    // relations were read.
                    OsmRelationMemberType.NODE -> member.id in seenNodes
                    OsmRelationMemberType.WAY -> member.id in seenWays
                    OsmRelationMemberType.RELATION -> member.id in seenRelations
                }
                if (!available) missingRelationMembers++
            }
        }
        return MtciIntegrityReport(
            nodeCount = nodeCount,
            wayCount = wayCount,
            relationCount = relationCount,
            duplicateNodeIds = duplicateNodes,
            duplicateWayIds = duplicateWays,
            duplicateRelationIds = duplicateRelations,
            missingWayNodeReferences = missingWayNodes,
            missingRelationMemberReferences = missingRelationMembers,
        )
    }
}
