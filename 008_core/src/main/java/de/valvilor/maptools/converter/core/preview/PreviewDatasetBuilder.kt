package de.valvilor.maptools.converter.core.preview

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.pbf.OsmPreviewWay
import de.valvilor.maptools.converter.core.pbf.OsmRelationMemberType
import de.valvilor.maptools.converter.core.pbf.PbfBlockIndex
import de.valvilor.maptools.converter.core.pbf.PbfDataBlockReader
import de.valvilor.maptools.converter.core.pbf.PrimitiveBlockDecoder
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Builds a preview dataset from an OSM PBF file: POI points, classified ways (and the member ways
 * of area relations) as polylines, and place and way labels, limited to the selected bounds.
 */
object PreviewDatasetBuilder {
    private const val MAX_PREVIEW_POINTS = 50_000
    private const val MAX_PREVIEW_POLYLINES = 200_000
    private const val MAX_PREVIEW_LABELS = 30_000

    fun build(
        source: Path,
        selectedBounds: GeoBounds,
        index: PbfBlockIndex,
        onProgress: (PreviewBuildProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): PreviewDataset {
        val dataEntries = index.entries.filter { it.type == "OSMData" }
        // Coordinates of every node, packed as latitude/longitude in 1e-7 degrees.
        val coordinates = HashMap<Long, Long>()
        val unclassifiedWays = HashMap<Long, LongArray>()
        val points = ArrayList<PreviewPoint>()
        val polylines = ArrayList<PreviewPolyline>()
        val labels = ArrayList<PreviewLabel>()
        var nodeCount = 0L
        var wayCount = 0L

        fun coordinatesOf(nodeIds: LongArray): DoubleArray? {
            val output = DoubleArray(nodeIds.size * 2)
            var count = 0
            var inside = false
            nodeIds.forEach { nodeId ->
                val packed = coordinates[nodeId] ?: return@forEach
                val latitude = (packed shr 32).toInt() / 1e7
                val longitude = packed.toInt() / 1e7
                inside = inside || latitude in selectedBounds.south..selectedBounds.north &&
                    longitude in selectedBounds.west..selectedBounds.east
                output[count++] = longitude
                output[count++] = latitude
            }
            return output.copyOf(count).takeIf { inside && count >= 4 }
        }

        fun addWay(way: OsmPreviewWay, featureClass: PreviewFeatureClass, name: String?) {
            if (polylines.size >= MAX_PREVIEW_POLYLINES) return
            val line = coordinatesOf(way.nodeIds) ?: return
            polylines += PreviewPolyline(line, featureClass)
            val label = PreviewFeatureClassifier.wayLabel(featureClass)
            if (name != null && label != null && labels.size < MAX_PREVIEW_LABELS) {
                // The label sits on the middle vertex of the line.
                val middle = (line.size / 4) * 2
                labels += PreviewLabel(line[middle + 1], line[middle], name, label.first, label.second)
            }
        }

        PbfDataBlockReader.open(source).use { reader ->
            dataEntries.forEachIndexed { position, entry ->
                if (isCancelled()) throw CancellationException("Vorschau abgebrochen.")
                PrimitiveBlockDecoder.decode(
                    block = reader.read(entry),
                    onNode = { node ->
                        nodeCount++
                        coordinates[node.id] = (Math.round(node.latitude * 1e7) shl 32) or
                            (Math.round(node.longitude * 1e7) and 0xffffffffL)
                        val inside = node.latitude in selectedBounds.south..selectedBounds.north &&
                            node.longitude in selectedBounds.west..selectedBounds.east
                        if (inside && node.tags.isNotEmpty()) {
                            if (points.size < MAX_PREVIEW_POINTS && PreviewFeatureClassifier.isPoi(node.tags, node.id)) {
                                points += PreviewPoint(node.latitude, node.longitude, PreviewFeatureClass.POI)
                            }
                            val name = node.tags.previewName()
                            val label = PreviewFeatureClassifier.nodeLabel(node.tags)
                            if (name != null && label != null && labels.size < MAX_PREVIEW_LABELS) {
                                labels += PreviewLabel(node.latitude, node.longitude, name, label.first, label.second)
                            }
                        }
                    },
                    onWay = { way ->
                        wayCount++
                        val featureClass = PreviewFeatureClassifier.classifyWay(way.tags, way.id)
                        if (featureClass != null) {
                            addWay(way, featureClass, way.tags.previewName())
                        } else {
                            unclassifiedWays[way.id] = way.nodeIds
                        }
                    },
                    onRelation = { relation ->
                        val featureClass = PreviewFeatureClassifier.classifyRelation(relation) ?: return@decode
                        relation.members
                            .filter { it.type == OsmRelationMemberType.WAY }
                            .forEach { member ->
                                val nodeIds = unclassifiedWays[member.id] ?: return@forEach
                                addWay(OsmPreviewWay(member.id, nodeIds, emptyMap()), featureClass, null)
                            }
                    },
                )
                onProgress(PreviewBuildProgress(PreviewBuildPhase.BUILDING_GEOMETRIES, position + 1, dataEntries.size))
            }
        }
        return PreviewDataset(
            bounds = selectedBounds,
            points = points,
            polylines = polylines,
            sourceNodeCount = nodeCount,
            sourceWayCount = wayCount,
            labels = labels.sortedByDescending { it.importance },
        )
    }

    /** Prefers the German name, then name, then ref, trimmed and cut to 80 characters. */
    private fun Map<String, String>.previewName(): String? = (this["name:de"] ?: this["name"] ?: this["ref"])
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.take(80)
}
