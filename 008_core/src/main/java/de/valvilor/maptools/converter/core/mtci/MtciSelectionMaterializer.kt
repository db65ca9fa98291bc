package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.pbf.OsmRelationMemberType
import java.nio.file.Files
import java.nio.file.Path

/**
 * Copies the objects of a spatial selection from an MTCI intermediate into a new MTCI directory.
 * Relation members that are not part of the output are left out, so the result stays closed.
 */
object MtciSelectionMaterializer {
    fun materialize(
        intermediate: Path,
        selection: MtciSpatialSelection,
        outputDirectory: Path,
        progress: (MtciMaterializationProgress) -> Unit = {},
        shardCount: Int = 64,
    ): MtciMaterializationReport {
        val startedAt = System.nanoTime()
        require(!Files.exists(outputDirectory) || isMtciDirectoryEmpty(outputDirectory)) {
            "MTCI-Ausgabe existiert bereits und ist nicht leer: $outputDirectory"
        }
        Files.createDirectories(outputDirectory)
        val writtenNodes = HashSet<Long>()
        val writtenWays = HashSet<Long>()
        val writtenRelations = HashSet<Long>()
        var omittedMembers = 0L
        val files = try {
            MtciShardWriter(outputDirectory, shardCount).use { writer ->
                MtciReader.forEachNode(intermediate) { node ->
                    if (node.id in selection.requiredNodeIds && writtenNodes.add(node.id)) {
                        writer.writeNode(node)
                        report(progress, MtciSpatialPhase.NODES, writtenNodes.size, selection.requiredNodeIds.size)
                    }
                }
                MtciReader.forEachWay(intermediate) { way ->
                    if (way.id in selection.selectedWayIds && writtenWays.add(way.id)) {
                        writer.writeWay(way)
                        report(progress, MtciSpatialPhase.WAYS, writtenWays.size, selection.selectedWayIds.size)
                    }
                }
                MtciReader.forEachRelation(intermediate) { relation ->
                    if (relation.id in selection.selectedRelationIds && writtenRelations.add(relation.id)) {
                        val members = relation.members.filter { member ->
                            when (member.type) {
                                OsmRelationMemberType.NODE -> member.id in writtenNodes
                                OsmRelationMemberType.WAY -> member.id in writtenWays
                                OsmRelationMemberType.RELATION ->
                                    member.id in selection.selectedRelationIds
                            }
                        }
                        omittedMembers += relation.members.size - members.size
                        writer.writeRelation(relation.copy(members = members))
                        report(progress, MtciSpatialPhase.RELATIONS, writtenRelations.size, selection.selectedRelationIds.size)
                    }
                }
                writer.finish()
            }
        } catch (error: Throwable) {
            deleteMtciTree(outputDirectory)
            throw error
        }
        return MtciMaterializationReport(
            nodeCount = writtenNodes.size.toLong(),
            wayCount = writtenWays.size.toLong(),
            relationCount = writtenRelations.size.toLong(),
            missingSourceNodes = selection.requiredNodeIds.size - writtenNodes.size,
            missingSourceWays = selection.selectedWayIds.size - writtenWays.size,
            missingSourceRelations = selection.selectedRelationIds.size - writtenRelations.size,
            omittedRelationMembers = omittedMembers,
            outputBytes = files.sumOf { it.bytes },
            elapsedMillis = (System.nanoTime() - startedAt) / 1_000_000L,
            files = files,
        )
    }

    private fun report(
        progress: (MtciMaterializationProgress) -> Unit,
        phase: MtciSpatialPhase,
        written: Int,
        expected: Int,
    ) {
        if (written % 100_000 == 0 || written == expected) {
            progress(MtciMaterializationProgress(phase, written.toLong(), expected.toLong()))
        }
    }
}
