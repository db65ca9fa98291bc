/*
 * Reads an OSM PBF file's data blocks three times through the local pass helper and turns them
 * into one capped PreviewDataset. Pass 0 gives the member ways of classified relations their
 * relation's class. Pass 1 keeps classified ways as node-id lists and collects those ids. Pass 2
 * stores coordinates for exactly those nodes and collects POI points and node labels inside the
 * bounds. Only after all three passes are the kept ways turned into polylines, filtered by a
 * touches-the-bounds test, and given way labels.
 */
package de.valvilor.maptools.converter.core.preview

import de.valvilor.maptools.converter.core.GeoBounds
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
    fun build(
        source: Path,
        selectedBounds: GeoBounds,
        index: PbfBlockIndex,
        onProgress: (PreviewBuildProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): PreviewDataset {
        // Header blobs are skipped; only OSMData entries are decoded, and their count sets the
        // progress total.
        val dataEntries = index.entries.filter { it.type == "OSMData" }
        // Three passes keep memory bounded by the preview caps instead of the file size: area
        // relations first, then the ways to draw, then the coordinates of just their nodes.
        val relationClasses = HashMap<Long, PreviewFeatureClass>()
        // Each kept way as its node ids, feature class and preview name; its coordinates are only
        // resolved after pass 2.
        val lines = ArrayList<Triple<LongArray, PreviewFeatureClass, String?>>()
        val neededNodes = HashSet<Long>()
        // Node id to packed coordinate, filled in pass 2 only for ids in neededNodes.
        val coordinates = HashMap<Long, Long>()
        val points = ArrayList<PreviewPoint>()
        val labels = ArrayList<PreviewLabel>()
        // These count every node and way in the source, not just the kept ones.
        var nodeCount = 0L
        var wayCount = 0L

        // Both ranges are inclusive, so points on the border count as inside.
        fun inside(latitude: Double, longitude: Double): Boolean =
            latitude in selectedBounds.south..selectedBounds.north &&
                longitude in selectedBounds.west..selectedBounds.east

        // Each pass reopens the file and reads every data block in order, and progress spans all
        // three passes as one run. For example, with 10 data blocks, the fifth block of pass 1
        // reports 1*10+4+1 = 15 of 30. Cancellation is checked before each block and aborts with
        // CancellationException.
        fun pass(number: Int, decode: (ByteArray) -> Unit) {
            PbfDataBlockReader.open(source).use { reader ->
                dataEntries.forEachIndexed { position, entry ->
                    if (isCancelled()) throw CancellationException("Vorschau abgebrochen.")
                    decode(reader.read(entry))
                    onProgress(
                        PreviewBuildProgress(
                            PreviewBuildPhase.BUILDING_GEOMETRIES,
                            number * dataEntries.size + position + 1,
                            3 * dataEntries.size,
                        ),
                    )
                }
            }
        }

        // Unclassified relations are skipped, and a way in several classified relations keeps the
        // class of the first one seen.
        pass(0) { block ->
            PrimitiveBlockDecoder.decode(block, onRelation = { relation ->
                val featureClass = PreviewFeatureClassifier.classifyRelation(relation) ?: return@decode
                relation.members.filter { it.type == OsmRelationMemberType.WAY }
                    .forEach { member -> relationClasses.putIfAbsent(member.id, featureClass) }
            })
        }
        // A way's own tags win over a relation class. Ways are not checked against the bounds here
        // because their coordinates are not known yet. Ways with fewer than two nodes, or beyond
        // the polyline cap, are dropped.
        pass(1) { block ->
            PrimitiveBlockDecoder.decode(block, onWay = { way ->
                wayCount++
                val featureClass = PreviewFeatureClassifier.classifyWay(way.tags, way.id) ?: relationClasses[way.id]
                if (featureClass != null && lines.size < MAX_PREVIEW_POLYLINES && way.nodeIds.size >= 2) {
                    lines += Triple(way.nodeIds, featureClass, way.tags.previewName())
                    way.nodeIds.forEach(neededNodes::add)
                }
            })
        }
        pass(2) { block ->
            PrimitiveBlockDecoder.decode(block, onNode = { node ->
                nodeCount++
                if (node.id in neededNodes) {
                    // Latitude goes into the high 32 bits and longitude into the low 32, both in
                    // units of 1e-7 degrees. The mask stops a negative longitude's sign bits from
                    // overwriting the latitude. Since 180e7 is below 2^31, both values fit in an
                    // Int.
                    coordinates[node.id] = (Math.round(node.latitude * 1e7) shl 32) or
                        (Math.round(node.longitude * 1e7) and 0xffffffffL)
                }
                if (node.tags.isNotEmpty() && inside(node.latitude, node.longitude)) {
                    // A point needs tags and the bounds check above, then a yes from the
                    // classifier and room below the point cap.
                    if (points.size < MAX_PREVIEW_POINTS && PreviewFeatureClassifier.isPoi(node.tags, node.id)) {
                        points += PreviewPoint(node.latitude, node.longitude, PreviewFeatureClass.POI)
                    }
                    val name = node.tags.previewName()
                    val label = PreviewFeatureClassifier.nodeLabel(node.tags)
                    if (name != null && label != null && labels.size < MAX_PREVIEW_LABELS) {
                        labels += PreviewLabel(node.latitude, node.longitude, name, label.first, label.second)
                    }
                }
            })
        }

        val polylines = ArrayList<PreviewPolyline>()
        lines.forEach { (nodeIds, featureClass, name) ->
            val line = DoubleArray(nodeIds.size * 2)
            var count = 0
            var touchesBounds = false
            nodeIds.forEach { nodeId ->
                val packed = coordinates[nodeId] ?: return@forEach
                // The arithmetic shift and the Int truncation restore each signed half of the
                // packed value.
                val latitude = (packed shr 32).toInt() / 1e7
                val longitude = packed.toInt() / 1e7
                // One vertex inside the bounds is enough, and then the whole line is kept,
                // including the vertices outside.
                touchesBounds = touchesBounds || inside(latitude, longitude)
                line[count++] = longitude
                line[count++] = latitude
            }
            // Fewer than four values means fewer than two resolved vertices.
            if (!touchesBounds || count < 4) return@forEach
            polylines += PreviewPolyline(line.copyOf(count), featureClass)
            val label = PreviewFeatureClassifier.wayLabel(featureClass)
            if (name != null && label != null && labels.size < MAX_PREVIEW_LABELS) {
                // The label sits on the middle vertex of the line.
                val middle = (count / 4) * 2
                // For example, three vertices give count 6 and middle 2, which is the second
                // vertex; four vertices give middle 4, the third. The array holds longitude before
                // latitude.
                labels += PreviewLabel(line[middle + 1], line[middle], name, label.first, label.second)
            }
        }
        // The sort is stable, so among labels of equal importance, node labels stay ahead of way
        // labels.
        return PreviewDataset(
            bounds = selectedBounds,
            points = points,
            polylines = polylines,
            sourceNodeCount = nodeCount,
            sourceWayCount = wayCount,
            labels = labels.sortedByDescending { it.importance },
        )
    }
}

/** Caps of every preview dataset, whichever source it is built from. */
internal const val MAX_PREVIEW_POINTS = 50_000
internal const val MAX_PREVIEW_POLYLINES = 200_000
internal const val MAX_PREVIEW_LABELS = 30_000

/**
 * The fallback happens only when a key is missing: a present but blank name:de gives null rather
 * than falling back to name.
 */
internal fun Map<String, String>.previewName(): String? = (this["name:de"] ?: this["name"] ?: this["ref"])
    ?.trim()
    ?.takeIf(String::isNotBlank)
    ?.take(80)
