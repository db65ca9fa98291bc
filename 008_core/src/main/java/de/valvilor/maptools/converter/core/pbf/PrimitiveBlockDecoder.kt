package de.valvilor.maptools.converter.core.pbf

import java.io.IOException

/**
 * Decodes an uncompressed OSM PBF PrimitiveBlock into nodes (plain and dense), ways and relations.
 */
internal object PrimitiveBlockDecoder {
    fun decode(
        block: ByteArray,
        onNode: (OsmPreviewNode) -> Unit = {},
        onWay: (OsmPreviewWay) -> Unit = {},
        onRelation: (OsmPreviewRelation) -> Unit = {},
    ): PrimitiveBlockStatistics {
        var nodes = 0
        var ways = 0
        var relations = 0
        val reader = ProtoReader(block)
        val strings = mutableListOf<String>()
        val groups = mutableListOf<ByteArray>()
        var granularity = 100L
        var latitudeOffset = 0L
        var longitudeOffset = 0L
        while (reader.hasRemaining()) {
            val tag = reader.readTag()
            when (tag.fieldNumber) {
                1 -> {
                    val table = ProtoReader(reader.readBytes(tag))
                    while (table.hasRemaining()) {
                        val entry = table.readTag()
                        if (entry.fieldNumber == 1) strings += table.readString(entry) else table.skip(entry)
                    }
                }
                2 -> groups += reader.readBytes(tag)
                17 -> granularity = reader.readInt64(tag)
                19 -> latitudeOffset = reader.readInt64(tag)
                20 -> longitudeOffset = reader.readInt64(tag)
                else -> reader.skip(tag)
            }
        }
        val context = BlockContext(strings, granularity, latitudeOffset, longitudeOffset)
        groups.forEach { group ->
            val groupReader = ProtoReader(group)
            while (groupReader.hasRemaining()) {
                val tag = groupReader.readTag()
                when (tag.fieldNumber) {
                    1 -> { onNode(context.node(groupReader.readBytes(tag))); nodes++ }
                    2 -> nodes += context.denseNodes(groupReader.readBytes(tag), onNode)
                    3 -> { onWay(context.way(groupReader.readBytes(tag))); ways++ }
                    4 -> { onRelation(context.relation(groupReader.readBytes(tag))); relations++ }
                    else -> groupReader.skip(tag)
                }
            }
        }
        return PrimitiveBlockStatistics(nodeCount = nodes, wayCount = ways, relationCount = relations)
    }

    fun decodeToData(block: ByteArray): PrimitiveBlockData {
        val nodes = ArrayList<OsmPreviewNode>()
        val ways = ArrayList<OsmPreviewWay>()
        val relations = ArrayList<OsmPreviewRelation>()
        decode(block, nodes::add, ways::add, relations::add)
        return PrimitiveBlockData(nodes, ways, relations)
    }

    private class BlockContext(
        val strings: List<String>,
        val granularity: Long,
        val latitudeOffset: Long,
        val longitudeOffset: Long,
    ) {
        fun string(index: Int): String =
            strings.getOrNull(index) ?: throw IOException("Ungültiger StringTable-Index $index.")

        fun latitude(value: Long): Double = (latitudeOffset + granularity * value) / 1e9
        fun longitude(value: Long): Double = (longitudeOffset + granularity * value) / 1e9

        fun tags(keys: IntArray, values: IntArray): Map<String, String> {
            if (keys.size != values.size) throw IOException("Schlüssel- und Wertelisten sind ungleich lang.")
            return keys.indices.associate { string(keys[it]) to string(values[it]) }
        }

        fun node(bytes: ByteArray): OsmPreviewNode {
            val reader = ProtoReader(bytes)
            var id = 0L
            var keys = IntArray(0)
            var values = IntArray(0)
            var latitude = 0L
            var longitude = 0L
            while (reader.hasRemaining()) {
                val tag = reader.readTag()
                when (tag.fieldNumber) {
                    1 -> id = reader.readSInt64(tag)
                    2 -> keys = reader.readPackedUInt32(tag)
                    3 -> values = reader.readPackedUInt32(tag)
                    8 -> latitude = reader.readSInt64(tag)
                    9 -> longitude = reader.readSInt64(tag)
                    else -> reader.skip(tag)
                }
            }
            return OsmPreviewNode(id, latitude(latitude), longitude(longitude), tags(keys, values))
        }

        fun denseNodes(bytes: ByteArray, onNode: (OsmPreviewNode) -> Unit): Int {
            val reader = ProtoReader(bytes)
            var ids = LongArray(0)
            var latitudes = LongArray(0)
            var longitudes = LongArray(0)
            var keysValues = IntArray(0)
            while (reader.hasRemaining()) {
                val tag = reader.readTag()
                when (tag.fieldNumber) {
                    1 -> ids = reader.readPackedSInt64(tag)
                    8 -> latitudes = reader.readPackedSInt64(tag)
                    9 -> longitudes = reader.readPackedSInt64(tag)
                    10 -> keysValues = reader.readPackedInt32(tag)
                    else -> reader.skip(tag)
                }
            }
            if (latitudes.size != ids.size || longitudes.size != ids.size) {
                throw IOException("DenseNodes enthalten ungleich lange Listen.")
            }
            // Ids and coordinates are delta coded; keys_vals holds key/value pairs ended by 0 per node.
            var id = 0L
            var latitude = 0L
            var longitude = 0L
            var tagPosition = 0
            for (index in ids.indices) {
                id += ids[index]
                latitude += latitudes[index]
                longitude += longitudes[index]
                val tags = LinkedHashMap<String, String>()
                while (tagPosition < keysValues.size) {
                    val key = keysValues[tagPosition++]
                    if (key == 0) break
                    if (tagPosition >= keysValues.size) throw IOException("DenseNodes-Tags sind unvollständig.")
                    tags[string(key)] = string(keysValues[tagPosition++])
                }
                onNode(OsmPreviewNode(id, latitude(latitude), longitude(longitude), tags))
            }
            return ids.size
        }

        fun way(bytes: ByteArray): OsmPreviewWay {
            val reader = ProtoReader(bytes)
            var id = 0L
            var keys = IntArray(0)
            var values = IntArray(0)
            var refs = LongArray(0)
            while (reader.hasRemaining()) {
                val tag = reader.readTag()
                when (tag.fieldNumber) {
                    1 -> id = reader.readInt64(tag)
                    2 -> keys = reader.readPackedUInt32(tag)
                    3 -> values = reader.readPackedUInt32(tag)
                    8 -> refs = reader.readPackedSInt64(tag)
                    else -> reader.skip(tag)
                }
            }
            var nodeId = 0L
            val nodeIds = LongArray(refs.size) { index -> (nodeId + refs[index]).also { nodeId = it } }
            return OsmPreviewWay(id, nodeIds, tags(keys, values))
        }

        fun relation(bytes: ByteArray): OsmPreviewRelation {
            val reader = ProtoReader(bytes)
            var id = 0L
            var keys = IntArray(0)
            var values = IntArray(0)
            var roles = IntArray(0)
            var memberIds = LongArray(0)
            var types = IntArray(0)
            while (reader.hasRemaining()) {
                val tag = reader.readTag()
                when (tag.fieldNumber) {
                    1 -> id = reader.readInt64(tag)
                    2 -> keys = reader.readPackedUInt32(tag)
                    3 -> values = reader.readPackedUInt32(tag)
                    8 -> roles = reader.readPackedInt32(tag)
                    9 -> memberIds = reader.readPackedSInt64(tag)
                    10 -> types = reader.readPackedInt32(tag)
                    else -> reader.skip(tag)
                }
            }
            if (roles.size != memberIds.size || types.size != memberIds.size) {
                throw IOException("Relation $id enthält ungleich lange Mitgliederlisten.")
            }
            var memberId = 0L
            val members = memberIds.indices.map { index ->
                memberId += memberIds[index]
                val type = OsmRelationMemberType.entries.getOrNull(types[index])
                    ?: throw IOException("Unbekannter Mitgliedstyp ${types[index]}.")
                OsmRelationMember(memberId, type, string(roles[index]))
            }
            return OsmPreviewRelation(id, members, tags(keys, values))
        }
    }
}
