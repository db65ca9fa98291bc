package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.pbf.OsmPreviewNode
import de.valvilor.maptools.converter.core.pbf.OsmPreviewRelation
import de.valvilor.maptools.converter.core.pbf.OsmPreviewWay
import java.nio.file.Path

/**
 * Writes nodes, ways and relations into the id-sharded MTCI files of [directory].
 *
 * Records after the shard header: node = id, latitude, longitude (doubles), tags; way = id, node
 * count, node ids, tags; relation = id, member count, per member type ordinal (byte), id and role,
 * then tags. Tags are written by [writeTags].
 */
class MtciShardWriter(
    directory: Path,
    shardCount: Int,
) : AutoCloseable {
    private val nodes = ShardOutputs(directory, "nodes", "bin", MTCI_NODE_MAGIC, shardCount)
    private val ways = ShardOutputs(directory, "ways", "bin", MTCI_WAY_MAGIC, shardCount)
    private val relations = ShardOutputs(directory, "relations", "bin", MTCI_RELATION_MAGIC, shardCount)

    fun writeNode(node: OsmPreviewNode) {
        nodes.outputFor(node.id).apply {
            writeLong(node.id)
            writeDouble(node.latitude)
            writeDouble(node.longitude)
            writeTags(node.tags)
        }
        nodes.recordWritten(node.id)
    }

    fun writeWay(way: OsmPreviewWay) {
        ways.outputFor(way.id).apply {
            writeLong(way.id)
            writeInt(way.nodeIds.size)
            way.nodeIds.forEach(::writeLong)
            writeTags(way.tags)
        }
        ways.recordWritten(way.id)
    }

    fun writeRelation(relation: OsmPreviewRelation) {
        relations.outputFor(relation.id).apply {
            writeLong(relation.id)
            writeInt(relation.members.size)
            relation.members.forEach { member ->
                writeByte(member.type.ordinal)
                writeLong(member.id)
                writeUtf8(member.role)
            }
            writeTags(relation.tags)
        }
        relations.recordWritten(relation.id)
    }

    /** Closes all shard files and describes them (name, records, bytes, SHA-256). */
    fun finish(): List<MtciFileDescriptor> {
        close()
        return nodes.descriptors("node") + ways.descriptors("way") + relations.descriptors("relation")
    }

    override fun close() {
        var failure: Throwable? = null
        listOf(nodes, ways, relations).forEach { outputs ->
            runCatching { outputs.close() }.onFailure { if (failure == null) failure = it }
        }
        failure?.let { throw it }
    }
}
