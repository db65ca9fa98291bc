/*
 * Converts OSM nodes, ways and relations into an OSM PBF file, taking them either from an MTCI
 * directory through MtciReader or from caller-supplied sequences. Both entry points write one
 * OSMHeader block, then nodes, ways and relations in that fixed order, gathering each kind into a
 * reused batch list that is flushed as one zlib-compressed OSMData block. Each flush checks for
 * cancellation and reports progress. Each block gets its own string table and delta-coded ids and
 * coordinates. Output goes to a .partial sibling that is moved into place only after the stream
 * has closed, and it is deleted on any failure.
 */
package de.valvilor.maptools.converter.core.pbf

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.mtci.MtciReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/** Writes OSM PBF files from an MTCI source directory or from primitive sequences. **/
object MtciPbfWriter {
    /**
     * Caps the primitives per OSMData block: 20,000 nodes become blocks of 8,000, 8,000 and 4,000.
     */
    private const val NODE_BATCH_SIZE = 8_000
    private const val WAY_BATCH_SIZE = 2_000
    private const val RELATION_BATCH_SIZE = 1_000
    /**
     * 32 × 1024 × 1024 = 33,554,432 bytes. It limits both the uncompressed primitive block and the
     * encoded blob written to the file.
     */
    private const val MAX_RAW_BLOCK_SIZE = 32 * 1024 * 1024

    /** Writes blocks sequentially into a .partial file that is moved into place when complete. **/
    fun write(
        sourceDirectory: Path,
        outputPath: Path,
        bounds: GeoBounds,
        onProgress: (MtciPbfWriteProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): MtciPbfWriteReport {
        // Making the paths absolute gives a bare name such as out.pbf a parent directory, so the
        // null-parent check below only rejects a root path.
        val source = sourceDirectory.toAbsolutePath().normalize()
        val output = outputPath.toAbsolutePath().normalize()
        require(Files.isDirectory(source)) { "MTCI-Quelle nicht gefunden: $source" }
        // Existing output is never overwritten. The check runs before anything is created or
        // written.
        require(!Files.exists(output)) { "PBF-Ausgabe existiert bereits: $output" }
        val parent = output.parent ?: throw IOException("PBF-Ausgabe benötigt ein Verzeichnis.")
        Files.createDirectories(parent)

        // For /maps/out.pbf this is /maps/out.pbf.partial. A leftover from an earlier run is
        // removed first.
        val temporary = output.resolveSibling("${output.fileName}.partial")
        Files.deleteIfExists(temporary)
        val started = System.nanoTime()
        var nodeCount = 0L
        var wayCount = 0L
        var relationCount = 0L
        var dataBlocks = 0
        try {
            // The use block closes the stream, flushing the 256 KiB buffer, before the move below,
            // so the moved file is complete.
            DataOutputStream(Files.newOutputStream(temporary).buffered(256 * 1024)).use { stream ->
                writeFileBlock(stream, "OSMHeader", encodeHeader(bounds))

                val nodes = ArrayList<OsmPreviewNode>(NODE_BATCH_SIZE)
                // Returns early when the batch is empty, so the trailing call writes nothing when
                // the node count is an exact multiple of the batch size. Cancellation is only
                // checked here, which means once per batch and never between single nodes.
                fun flushNodes() {
                    if (nodes.isEmpty()) return
                    checkCancellation(isCancelled)
                    writeFileBlock(stream, "OSMData", encodeNodes(nodes))
                    nodeCount += nodes.size
                    dataBlocks++
                    nodes.clear()
                    onProgress(MtciPbfWriteProgress(MtciPbfWritePhase.NODES, nodeCount, dataBlocks))
                }
                // The block is flushed once the batch reaches exactly NODE_BATCH_SIZE. The list is
                // cleared and reused rather than reallocated.
                MtciReader.forEachNode(source) { node ->
                    nodes += node
                    if (nodes.size == NODE_BATCH_SIZE) flushNodes()
                }
                // Writes the final, partial batch.
                flushNodes()

                val ways = ArrayList<OsmPreviewWay>(WAY_BATCH_SIZE)
                fun flushWays() {
                    if (ways.isEmpty()) return
                    checkCancellation(isCancelled)
                    writeFileBlock(stream, "OSMData", encodeWays(ways))
                    wayCount += ways.size
                    dataBlocks++
                    ways.clear()
                    onProgress(MtciPbfWriteProgress(MtciPbfWritePhase.WAYS, wayCount, dataBlocks))
                }
                // Ways start only after every node has been written, so node blocks always precede
                // way blocks in the file.
                MtciReader.forEachWay(source) { way ->
                    ways += way
                    if (ways.size == WAY_BATCH_SIZE) flushWays()
                }
                flushWays()

                val relations = ArrayList<OsmPreviewRelation>(RELATION_BATCH_SIZE)
                fun flushRelations() {
                    if (relations.isEmpty()) return
                    checkCancellation(isCancelled)
                    writeFileBlock(stream, "OSMData", encodeRelations(relations))
                    relationCount += relations.size
                    dataBlocks++
                    relations.clear()
                    onProgress(MtciPbfWriteProgress(MtciPbfWritePhase.RELATIONS, relationCount, dataBlocks))
                }
                MtciReader.forEachRelation(source) { relation ->
                    relations += relation
                    if (relations.size == RELATION_BATCH_SIZE) flushRelations()
                }
                flushRelations()
            }
            // Tries an atomic rename first and falls back to a plain move where the file system
            // cannot do it. Neither move replaces an output that appeared in the meantime.
            try {
                Files.move(temporary, output, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, output)
            }
            // outputBytes is read from the moved file, so it counts the header and all compressed
            // blocks.
            return MtciPbfWriteReport(
                nodeCount = nodeCount,
                wayCount = wayCount,
                relationCount = relationCount,
                dataBlockCount = dataBlocks,
                outputBytes = Files.size(output),
                elapsedMillis = (System.nanoTime() - started) / 1_000_000,
            )
        } catch (exception: Throwable) {
            // Runs for any Throwable, including the cancellation exception, and then rethrows it
            // unchanged, so no .partial file is left behind.
            Files.deleteIfExists(temporary)
            throw exception
        }
    }

    /** Writes the given primitive sequences as encoded blocks and moves the result into place. **/
    @Suppress("NestedBlockDepth")
    fun writePrimitives(
        outputPath: Path,
        bounds: GeoBounds,
        nodes: Sequence<OsmPreviewNode>,
        ways: Sequence<OsmPreviewWay>,
        relations: Sequence<OsmPreviewRelation> = emptySequence(),
        onProgress: (MtciPbfWriteProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): MtciPbfWriteReport {
        // Follows the same flow as write but has no source directory. Each sequence is iterated
        // exactly once, in the order nodes, ways, relations.
        val output = outputPath.toAbsolutePath().normalize()
        require(!Files.exists(output)) { "PBF-Ausgabe existiert bereits: $output" }
        val parent = output.parent ?: throw IOException("PBF-Ausgabe benötigt ein Verzeichnis.")
        Files.createDirectories(parent)

        val temporary = output.resolveSibling("${output.fileName}.partial")
        Files.deleteIfExists(temporary)
        val started = System.nanoTime()
        var nodeCount = 0L
        var wayCount = 0L
        var relationCount = 0L
        var dataBlocks = 0
        try {
            DataOutputStream(Files.newOutputStream(temporary).buffered(256 * 1024)).use { stream ->
                writeFileBlock(stream, "OSMHeader", encodeHeader(bounds))

                val nodeBatch = ArrayList<OsmPreviewNode>(NODE_BATCH_SIZE)
                fun flushNodes() {
                    if (nodeBatch.isEmpty()) return
                    checkCancellation(isCancelled)
                    writeFileBlock(stream, "OSMData", encodeNodes(nodeBatch))
                    nodeCount += nodeBatch.size
                    dataBlocks++
                    nodeBatch.clear()
                    onProgress(MtciPbfWriteProgress(MtciPbfWritePhase.NODES, nodeCount, dataBlocks))
                }
                // A lazy sequence produces its items while the file is being written, so its
                // failures also land in the cleanup handler.
                nodes.forEach { node ->
                    nodeBatch += node
                    if (nodeBatch.size == NODE_BATCH_SIZE) flushNodes()
                }
                flushNodes()

                val wayBatch = ArrayList<OsmPreviewWay>(WAY_BATCH_SIZE)
                fun flushWays() {
                    if (wayBatch.isEmpty()) return
                    checkCancellation(isCancelled)
                    writeFileBlock(stream, "OSMData", encodeWays(wayBatch))
                    wayCount += wayBatch.size
                    dataBlocks++
                    wayBatch.clear()
                    onProgress(MtciPbfWriteProgress(MtciPbfWritePhase.WAYS, wayCount, dataBlocks))
                }
                ways.forEach { way ->
                    wayBatch += way
                    if (wayBatch.size == WAY_BATCH_SIZE) flushWays()
                }
                flushWays()

                val relationBatch = ArrayList<OsmPreviewRelation>(RELATION_BATCH_SIZE)
                fun flushRelations() {
                    if (relationBatch.isEmpty()) return
                    checkCancellation(isCancelled)
                    writeFileBlock(stream, "OSMData", encodeRelations(relationBatch))
                    relationCount += relationBatch.size
                    dataBlocks++
                    relationBatch.clear()
                    onProgress(MtciPbfWriteProgress(MtciPbfWritePhase.RELATIONS, relationCount, dataBlocks))
                }
                relations.forEach { relation ->
                    relationBatch += relation
                    if (relationBatch.size == RELATION_BATCH_SIZE) flushRelations()
                }
                flushRelations()
            }
            // Checked after the stream has closed. Input with no primitives throws
            // IllegalArgumentException, and the handler deletes the header-only partial file. The
            // write method accepts empty sources instead.
            require(nodeCount + wayCount + relationCount > 0L) {
                "Die ausgewählte Mapsforge-Quelle enthält im Ausschnitt keine exportierbaren Objekte."
            }
            try {
                Files.move(temporary, output, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, output)
            }
            return MtciPbfWriteReport(
                nodeCount = nodeCount,
                wayCount = wayCount,
                relationCount = relationCount,
                dataBlockCount = dataBlocks,
                outputBytes = Files.size(output),
                elapsedMillis = (System.nanoTime() - started) / 1_000_000,
            )
        } catch (exception: Throwable) {
            Files.deleteIfExists(temporary)
            throw exception
        }
    }

    private fun encodeHeader(bounds: GeoBounds): ByteArray {
        // The header bounding box is stored in nanodegrees.
        val box = PbfProtoWriter().apply {
            // West 8.5 becomes 8,500,000,000. Fields 1–4 are left, right, top and bottom of the
            // HeaderBBox.
            sint64(1, Math.round(bounds.west * 1e9))
            sint64(2, Math.round(bounds.east * 1e9))
            sint64(3, Math.round(bounds.north * 1e9))
            sint64(4, Math.round(bounds.south * 1e9))
        }.toByteArray()
        // HeaderBlock fields: 1 is the bbox, 4 is the repeated required features, 16 is the
        // writing program and 17 is the source.
        return PbfProtoWriter().apply {
            bytes(1, box)
            string(4, "OsmSchema-V0.6")
            string(4, "DenseNodes")
            string(16, "ValviLor MapTools Converter")
            string(17, "OpenStreetMap")
        }.toByteArray()
    }

    /**
     * Encodes one DenseNodes group in which ids, latitudes and longitudes are stored as
     * differences from the previous node in the batch.
     */
    private fun encodeNodes(nodes: List<OsmPreviewNode>): ByteArray {
        // The string table is filled from all tags before encoding, so every index looked up below
        // already exists.
        val strings = StringTableBuilder().apply { nodes.forEach { addTags(it.tags) } }
        var lastId = 0L
        var lastLatitude = 0L
        var lastLongitude = 0L
        val ids = ArrayList<Long>(nodes.size)
        val latitudes = ArrayList<Long>(nodes.size)
        val longitudes = ArrayList<Long>(nodes.size)
        val keysVals = ArrayList<Int>()
        nodes.forEach { node ->
            val latitude = coordinate(node.latitude)
            val longitude = coordinate(node.longitude)
            // Ids 100, 105, 103 are stored as 100, 5, -2. The deltas restart at zero in every
            // block.
            ids += node.id - lastId
            latitudes += latitude - lastLatitude
            longitudes += longitude - lastLongitude
            lastId = node.id
            lastLatitude = latitude
            lastLongitude = longitude
            // Sorting by key, then value, makes the output deterministic no matter how the tag map
            // iterates.
            node.tags.entries.sortedWith(compareBy({ it.key }, { it.value })).forEach { entry ->
                keysVals += strings.indexOf(entry.key)
                keysVals += strings.indexOf(entry.value)
            }
            // A 0 ends each node's key/value indices, so an untagged node contributes a lone 0 and
            // the list stays aligned with ids.
            keysVals += 0
        }
        val dense = PbfProtoWriter().apply {
            // DenseNodes fields: 1 is id, 8 is lat, 9 is lon and 10 is keys_vals.
            packedSInt64(1, ids)
            packedSInt64(8, latitudes)
            packedSInt64(9, longitudes)
            packedInt32(10, keysVals)
        }.toByteArray()
        // Field 2 of a PrimitiveGroup holds the DenseNodes message.
        val group = PbfProtoWriter().apply { bytes(2, dense) }.toByteArray()
        return primitiveBlock(strings, group)
    }

    /**
     * Encodes each way as a separate Way message in field 3 of one PrimitiveGroup.
     */
    private fun encodeWays(ways: List<OsmPreviewWay>): ByteArray {
        val strings = StringTableBuilder().apply { ways.forEach { addTags(it.tags) } }
        val group = PbfProtoWriter().apply {
            ways.forEach { way ->
                val tags = way.tags.entries.sortedWith(compareBy({ it.key }, { it.value }))
                var previous = 0L
                // previous.also returns the old value before storing the current one, so refs 10,
                // 12, 11 become 10, 2, -1. The delta restarts for every way.
                val refs = way.nodeIds.map { current ->
                    current - previous.also { previous = current }
                }
                bytes(
                    3,
                    PbfProtoWriter().apply {
                        int64(1, way.id)
                        // Keys and values are parallel arrays taken from the same sorted list, so
                        // position i in both refers to one tag.
                        packedUInt32(2, tags.map { strings.indexOf(it.key) })
                        packedUInt32(3, tags.map { strings.indexOf(it.value) })
                        packedSInt64(8, refs)
                    }.toByteArray(),
                )
            }
        }.toByteArray()
        return primitiveBlock(strings, group)
    }

    /**
     * Relation roles are added to the string table alongside tags, because member roles are stored
     * as string indices.
     */
    private fun encodeRelations(relations: List<OsmPreviewRelation>): ByteArray {
        val strings = StringTableBuilder().apply {
            relations.forEach { relation ->
                addTags(relation.tags)
                relation.members.forEach { member -> add(member.role) }
            }
        }
        val group = PbfProtoWriter().apply {
            relations.forEach { relation ->
                val tags = relation.tags.entries.sortedWith(compareBy({ it.key }, { it.value }))
                var previous = 0L
                // Member ids are delta-coded per relation in member order, across all member
                // types: ids 50, 40 become 50, -10.
                val memberIds = relation.members.map { member ->
                    member.id - previous.also { previous = member.id }
                }
                bytes(
                    4,
                    PbfProtoWriter().apply {
                        int64(1, relation.id)
                        packedUInt32(2, tags.map { strings.indexOf(it.key) })
                        packedUInt32(3, tags.map { strings.indexOf(it.value) })
                        // Fields 8, 9 and 10 are parallel per-member arrays holding role index, id
                        // delta and type.
                        packedInt32(8, relation.members.map { strings.indexOf(it.role) })
                        packedSInt64(9, memberIds)
                        // Written as the enum ordinal, so reordering that enum's constants changes
                        // the encoded member types.
                        packedInt32(10, relation.members.map { it.type.ordinal })
                    }.toByteArray(),
                )
            }
        }.toByteArray()
        return primitiveBlock(strings, group)
    }

    /**
     * Wraps a group with its string table into a PrimitiveBlock. Field 1 is the table, field 2 is
     * the group and field 17 is the granularity.
     */
    private fun primitiveBlock(strings: StringTableBuilder, group: ByteArray): ByteArray {
        val stringTable = PbfProtoWriter().apply {
            // Strings are written in the builder's order, so the indices from indexOf refer to
            // these positions.
            strings.values.forEach { string(1, it) }
        }.toByteArray()
        return PbfProtoWriter().apply {
            bytes(1, stringTable)
            bytes(2, group)
            // Granularity 100 nanodegrees means one coordinate unit from coordinate() is 1e-7
            // degrees.
            int32(17, 100)
        }.toByteArray().also { block ->
            if (block.size > MAX_RAW_BLOCK_SIZE) {
                throw IOException("MTCI-PBF-Datenblock überschreitet 32 MiB.")
            }
        }
    }

    /**
     * Rounds to the nearest 1e-7 degree: 13.40495 becomes 134,049,500.
     */
    private fun coordinate(value: Double): Long = (value * 10_000_000.0).let(Math::round)

    /**
     * Writes a FileBlock as a 4-byte big-endian header length, then a BlobHeader, then a Blob.
     */
    private fun writeFileBlock(stream: DataOutputStream, type: String, rawData: ByteArray) {
        val compressed = zlib(rawData)
        val blob = PbfProtoWriter().apply {
            // Blob field 2 is the raw size the reader inflates to, and field 3 is the zlib data.
            int32(2, rawData.size)
            bytes(3, compressed)
        }.toByteArray()
        val header = PbfProtoWriter().apply {
            string(1, type)
            // BlobHeader field 1 is the block type, and field 3 is the length of the blob that
            // follows.
            int32(3, blob.size)
        }.toByteArray()
        // Enforces the 64 KiB BlobHeader limit and the 32 MiB blob limit before any byte of this
        // block is written.
        if (header.size > 64 * 1024 || blob.size > MAX_RAW_BLOCK_SIZE) {
            throw IOException("Erzeugter PBF-FileBlock überschreitet die Formatgrenze.")
        }
        stream.writeInt(header.size)
        stream.write(header)
        stream.write(blob)
    }

    private fun zlib(data: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        // BEST_SPEED trades compression ratio for faster writes.
        val deflater = Deflater(Deflater.BEST_SPEED)
        try {
            DeflaterOutputStream(output, deflater).use { it.write(data) }
        } finally {
            // DeflaterOutputStream does not end a Deflater it was handed, so the native memory is
            // released here, even if writing fails.
            deflater.end()
        }
        return output.toByteArray()
    }

    private fun checkCancellation(isCancelled: () -> Boolean) {
        // Inside write and writePrimitives, this exception reaches the Throwable handler, which
        // deletes the .partial file before rethrowing.
        if (isCancelled()) throw PbfScanCancelledException()
    }
}
