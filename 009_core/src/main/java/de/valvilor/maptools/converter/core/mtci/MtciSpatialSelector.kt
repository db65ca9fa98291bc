/*
 * Picks out the nodes, ways and relations in an MTCI directory that lie inside, or are needed by,
 * one or more geographic regions. The rectangle overloads wrap each box as a region and hand off
 * to the list-based analyze. That version streams nodes, then ways, then relations through
 * MtciReader, growing shared id sets along the way. It then repeats passes over the relations
 * until their membership closure is stable, and scans the ways once more to collect the nodes of
 * ways that relations pulled in. Every phase reports progress now and then and checks for
 * cancellation. writeSummary saves the selection's JSON summary.
 */
package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.unionOrNull
import de.valvilor.maptools.converter.core.pbf.OsmPreviewRelation
import de.valvilor.maptools.converter.core.pbf.OsmRelationMemberType
import java.nio.file.Files
import java.nio.file.Path

object MtciSpatialSelector {
    fun analyze(
        directory: Path,
        bounds: GeoBounds,
        onProgress: (MtciSpatialProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): MtciSpatialSelection = analyze(
        directory = directory,
        areas = listOf(GeoRectangleRegion(bounds)),
        onProgress = onProgress,
        isCancelled = isCancelled,
    )

    fun analyze(
        directory: Path,
        areas: Collection<GeoBounds>,
        onProgress: (MtciSpatialProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): MtciSpatialSelection = analyze(
        directory = directory,
        areas = areas.map(::GeoRectangleRegion),
        onProgress = onProgress,
        isCancelled = isCancelled,
    )

    fun analyze(
        directory: Path,
        areas: List<GeoSelectionRegion>,
        onProgress: (MtciSpatialProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): MtciSpatialSelection {
        require(areas.isNotEmpty()) { "Mindestens ein räumlicher Auswahlbereich ist erforderlich." }
        // The reported bounds are the union of all region boxes, and a null union fails here with
        // an exception.
        val bounds = requireNotNull(areas.map { it.bounds }.unionOrNull())
        val startedAt = System.nanoTime()
        val nodesInside = HashSet<Long>()
        val requiredNodes = HashSet<Long>()
        // selectedWays also receives ways added as relation members, while primaryWays keeps only
        // ways that touch an inside node, so relation selection in the closure depends only on
        // geometric hits.
        val selectedWays = HashSet<Long>()
        val primaryWays = HashSet<Long>()
        val relations = ArrayList<OsmPreviewRelation>()
        var visitedNodes = 0L
        var visitedWays = 0L
        var visitedRelations = 0L

        MtciReader.forEachNode(directory) { node ->
            visitedNodes++
            if (areas.any { area -> area.contains(node.latitude, node.longitude) }) {
                nodesInside += node.id
                requiredNodes += node.id
            }
            // Cancellation and progress are checked only every 1,000,000 nodes, for example at
            // 1,000,000 and 2,000,000, which keeps the per-node cost low.
            if (visitedNodes % 1_000_000L == 0L) {
                checkCancellation(isCancelled)
                onProgress(MtciSpatialProgress(MtciSpatialPhase.NODES, visitedNodes, nodesInside.size.toLong()))
            }
        }

        MtciReader.forEachWay(directory) { way ->
            visitedWays++
            if (way.nodeIds.any(nodesInside::contains)) {
                selectedWays += way.id
                primaryWays += way.id
                requiredNodes += way.nodeIds.toList()
            }
            if (visitedWays % 250_000L == 0L) {
                checkCancellation(isCancelled)
                onProgress(MtciSpatialProgress(MtciSpatialPhase.WAYS, visitedWays, selectedWays.size.toLong()))
            }
        }

        // All relations are kept in memory because the closure below walks them several times.
        MtciReader.forEachRelation(directory) { relation ->
            visitedRelations++
            relations += relation
            if (visitedRelations % 10_000L == 0L) {
                checkCancellation(isCancelled)
                onProgress(MtciSpatialProgress(MtciSpatialPhase.RELATIONS, visitedRelations, 0L))
            }
        }

        val selectedRelations = HashSet<Long>()
        val availableRelationIds = relations.mapTo(HashSet()) { it.id }
        val expandedRelations = HashSet<Long>()
        var closurePasses = 0
        // Repeat until selected relations pull in no further relations or ways.
        do {
            checkCancellation(isCancelled)
            var changed = false
            closurePasses++
            for (relation in relations) {
                if (relation.id in selectedRelations) continue
                val isReferenced = relation.members.any { member ->
                    when (member.type) {
                        OsmRelationMemberType.NODE -> member.id in nodesInside
                        OsmRelationMemberType.WAY -> member.id in primaryWays
                        OsmRelationMemberType.RELATION -> member.id in selectedRelations
                    }
                }
                if (isReferenced) {
                    selectedRelations += relation.id
                    changed = true
                }
            }
            for (relation in relations) {
                // expandedRelations.add returns false for relations that were already expanded, so
                // members are processed only once.
                if (relation.id !in selectedRelations || !expandedRelations.add(relation.id)) continue
                relation.members.forEach { member ->
                    when (member.type) {
                        OsmRelationMemberType.NODE -> requiredNodes += member.id
                        OsmRelationMemberType.WAY -> if (selectedWays.add(member.id)) changed = true
                        OsmRelationMemberType.RELATION -> if (selectedRelations.add(member.id)) changed = true
                    }
                }
            }
            onProgress(MtciSpatialProgress(MtciSpatialPhase.RELATION_DEPENDENCIES, closurePasses.toLong(), selectedRelations.size.toLong()))
        } while (changed)

        // A second way scan is needed because ways selected through relations were unknown during
        // the first scan, so their node lists are read now.
        var dependencyWaysVisited = 0L
        val foundSelectedWays = HashSet<Long>()
        MtciReader.forEachWay(directory) { way ->
            dependencyWaysVisited++
            if (way.id in selectedWays) {
                foundSelectedWays += way.id
                requiredNodes += way.nodeIds.toList()
            }
            if (dependencyWaysVisited % 250_000L == 0L) {
                checkCancellation(isCancelled)
                onProgress(MtciSpatialProgress(MtciSpatialPhase.WAY_DEPENDENCIES, dependencyWaysVisited, requiredNodes.size.toLong()))
            }
        }
        // These calls drop member ids that were added through membership but have no way or
        // relation record in the directory.
        selectedWays.retainAll(foundSelectedWays)
        selectedRelations.retainAll(availableRelationIds)

        checkCancellation(isCancelled)
        return MtciSpatialSelection(
            bounds = bounds,
            nodesInsideBounds = nodesInside,
            requiredNodeIds = requiredNodes,
            selectedWayIds = selectedWays,
            selectedRelationIds = selectedRelations,
            visitedNodes = visitedNodes,
            visitedWays = visitedWays,
            visitedRelations = visitedRelations,
            relationClosurePasses = closurePasses,
            elapsedMillis = (System.nanoTime() - startedAt) / 1_000_000L,
        )
    }

    fun writeSummary(selection: MtciSpatialSelection, output: Path) {
        // The parent directory is created only when the absolute path has one, and the write
        // replaces any existing file.
        output.toAbsolutePath().parent?.let(Files::createDirectories)
        Files.writeString(output, selection.summaryJson())
    }

    private fun checkCancellation(isCancelled: () -> Boolean) {
        if (isCancelled()) throw MtciSpatialSelectionCancelledException()
    }
}
