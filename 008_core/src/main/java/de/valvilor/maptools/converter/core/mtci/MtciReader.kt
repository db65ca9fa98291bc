/*
 * Reads binary shard files of nodes, ways or relations from one directory and hands each decoded
 * record to a callback. forEachRecord finds the shards by prefix, checks each header and loops
 * until a clean end of file. The per-type lambdas decode the record body: an id, the type's
 * fields, then length-prefixed UTF-8 tags. A truncated shard or a bad header, count or member type
 * ends the whole read with an IOException.
 */
package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.pbf.OsmPreviewNode
import de.valvilor.maptools.converter.core.pbf.OsmPreviewRelation
import de.valvilor.maptools.converter.core.pbf.OsmPreviewWay
import de.valvilor.maptools.converter.core.pbf.OsmRelationMember
import de.valvilor.maptools.converter.core.pbf.OsmRelationMemberType
import de.valvilor.maptools.converter.core.pbf.readExactly
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/** Streams the records that [MtciShardWriter] wrote, shard by shard; each call returns the count. */
object MtciReader {
    fun forEachNode(directory: Path, action: (OsmPreviewNode) -> Unit): Long =
        forEachRecord(directory, "nodes", MTCI_NODE_MAGIC) { input ->
            action(OsmPreviewNode(input.readLong(), input.readDouble(), input.readDouble(), input.readTags()))
        }

    fun forEachWay(directory: Path, action: (OsmPreviewWay) -> Unit): Long =
        forEachRecord(directory, "ways", MTCI_WAY_MAGIC) { input ->
            val id = input.readLong()
            val nodeIds = LongArray(input.readCount()) { input.readLong() }
            action(OsmPreviewWay(id, nodeIds, input.readTags()))
        }

    fun forEachRelation(directory: Path, action: (OsmPreviewRelation) -> Unit): Long =
        forEachRecord(directory, "relations", MTCI_RELATION_MAGIC) { input ->
            val id = input.readLong()
            val members = List(input.readCount()) {
                // The member type is stored as the ordinal of OsmRelationMemberType, and a byte
                // beyond its entries is rejected.
                val type = OsmRelationMemberType.entries.getOrNull(input.readUnsignedByte())
                    ?: throw IOException("Unbekannter MTCI-Mitgliedstyp in Relation $id.")
                OsmRelationMember(input.readLong(), type, input.readUtf8())
            }
            action(OsmPreviewRelation(id, members, input.readTags()))
        }

    private fun forEachRecord(
        directory: Path,
        prefix: String,
        magic: Int,
        readRecord: (DataInputStream) -> Unit,
    ): Long {
        require(Files.isDirectory(directory)) { "MTCI-Verzeichnis nicht gefunden: $directory" }
        // Shards are read in lexical name order, so nodes-10.bin comes before nodes-2.bin.
        val files = Files.list(directory).use { paths ->
            paths.filter { it.name.startsWith("$prefix-") && it.name.endsWith(".bin") }.sorted().toList()
        }
        var records = 0L
        files.forEach { file ->
            DataInputStream(BufferedInputStream(Files.newInputStream(file), 64 * 1024)).use { input ->
                if (input.readInt() != magic || input.readInt() != 1) {
                    throw IOException("Ungültiger MTCI-Shard-Kopf: $file")
                }
                input.readInt()
                input.readInt()
                while (true) {
                    // A record starts with its 8-byte id; a clean end of file lies before one.
                    input.mark(1)
                    // mark and reset reach the BufferedInputStream, which supports them, so the
                    // peeked byte is read again as part of the id.
                    if (input.read() < 0) break
                    input.reset()
                    // An end of file inside a record becomes an IOException naming the shard, and
                    // that record is not counted. Errors thrown by action pass through unchanged.
                    try {
                        readRecord(input)
                    } catch (truncated: EOFException) {
                        throw IOException("MTCI-Shard ist abgeschnitten: $file", truncated)
                    }
                    records++
                }
            }
        }
        return records
    }

    private fun DataInputStream.readCount(): Int =
        readInt().also { if (it < 0) throw IOException("Negative MTCI-Anzahl.") }

    private fun DataInputStream.readUtf8(): String {
        val length = readCount()
        if (length > 16 * 1024 * 1024) throw IOException("MTCI-Textwert überschreitet 16 MiB.")
        return String(readExactly(length), Charsets.UTF_8)
    }

    private fun DataInputStream.readTags(): Map<String, String> {
        val count = readCount()
        // Insertion order follows the file. Each key is read before its value, and a repeated key
        // keeps the last value.
        val tags = LinkedHashMap<String, String>(count)
        repeat(count) { tags[readUtf8()] = readUtf8() }
        return tags
    }
}
