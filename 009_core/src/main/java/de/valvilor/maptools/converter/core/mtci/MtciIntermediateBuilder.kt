/*
 * Converts a PBF source into an MTCI directory of shard files plus a manifest.json. Data blocks
 * listed in the block index are decoded in parallel by the pipeline and handed back to a single
 * consumer callback, which appends nodes, ways and relations to the shard writer, updates running
 * counts and reports progress. Everything is written into a hidden sibling staging directory. The
 * manifest is written there last, and the staging directory is then renamed to the requested
 * output, so the output path exists only once the build is complete.
 */
package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.pbf.BoundedOrderedParallelPipeline
import de.valvilor.maptools.converter.core.pbf.PbfBlockIndex
import de.valvilor.maptools.converter.core.pbf.PbfDataBlockReader
import de.valvilor.maptools.converter.core.pbf.PrimitiveBlockDecoder

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

object MtciIntermediateBuilder {
    fun build(
        sourcePath: Path,
        index: PbfBlockIndex,
        outputDirectory: Path,
        sourceBounds: GeoBounds? = null,
        options: MtciBuildOptions = MtciBuildOptions(),
        onProgress: (MtciBuildProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): MtciManifest {
        val source = sourcePath.toAbsolutePath().normalize()
        val output = outputDirectory.toAbsolutePath().normalize()
        require(Files.isRegularFile(source)) { "PBF-Quelldatei nicht gefunden: $source" }
        // An existing output is accepted only if it is an empty directory, and it is deleted so
        // that the later move can create the path again; a non-empty or non-directory output fails
        // the require before any staging work starts.
        if (Files.exists(output)) {
            require(Files.isDirectory(output) && isMtciDirectoryEmpty(output)) {
                "MTCI-Ausgabe existiert bereits und ist nicht leer: $output"
            }
            Files.delete(output)
        }

        // The staging directory must share a parent with the output so that the final move is a
        // rename within one directory.
        val parent = output.parent ?: throw IOException("MTCI-Ausgabe benötigt ein übergeordnetes Verzeichnis.")
        Files.createDirectories(parent)
        // Build into a hidden sibling directory and move it into place once complete.
        val staging = parent.resolve(".${output.fileName}.partial-${UUID.randomUUID()}")
        Files.createDirectory(staging)
        // Only blocks of type "OSMData" carry primitives; header blocks are skipped, so
        // totalBlocks counts data blocks only.
        val dataEntries = index.entries.filter { it.type == "OSMData" }
        // These totals change only inside the consumer callback, and the manifest records their
        // final values.
        var nodeCount = 0L
        var wayCount = 0L
        var relationCount = 0L
        return try {
            // finish() runs inside use, before the writer is closed, and its descriptors become
            // the manifest's file list.
            val descriptors = MtciShardWriter(staging, options.shardCount).use { writer ->
                PbfDataBlockReader.open(source).use { blocks ->
                    BoundedOrderedParallelPipeline.process(
                        inputs = dataEntries,
                        options = options.parallel,
                        isCancelled = isCancelled,
                        transform = { DecodedMtciBlock(it, PrimitiveBlockDecoder.decodeToData(blocks.read(it))) },
                    ) { ordinal, decoded ->
                        decoded.data.nodes.forEach(writer::writeNode)
                        decoded.data.ways.forEach(writer::writeWay)
                        decoded.data.relations.forEach(writer::writeRelation)
                        nodeCount += decoded.data.nodes.size
                        wayCount += decoded.data.ways.size
                        relationCount += decoded.data.relations.size
                        // completedBlocks is ordinal + 1, so a block with ordinal 0 out of 40 data
                        // blocks reports 1 of 40.
                        onProgress(
                            MtciBuildProgress(
                                completedBlocks = ordinal + 1,
                                totalBlocks = dataEntries.size,
                                nodeCount = nodeCount,
                                wayCount = wayCount,
                                relationCount = relationCount,
                            ),
                        )
                    }
                }
                writer.finish()
            }
            val manifest = MtciManifest(
                MTCI_SCHEMA_VERSION,
                sourcePath = source.toString(),
                sourceBytes = index.sourceSize,
                sourceLastModifiedMillis = index.sourceLastModifiedMillis,
                sourceSha256 = index.sourceSha256,
                sourceBounds = sourceBounds,
                shardCount = options.shardCount,
                nodeCount = nodeCount,
                wayCount = wayCount,
                relationCount = relationCount,
                files = descriptors,
            )
            // The manifest is written only after every shard is finished, so a staging directory
            // without manifest.json is never moved into place.
            Files.writeString(staging.resolve("manifest.json"), manifest.toJson())
            try {
                // If the file system cannot rename atomically, a plain move is used instead.
                Files.move(staging, output, StandardCopyOption.ATOMIC_MOVE)
            } catch (unsupported: AtomicMoveNotSupportedException) {
                Files.move(staging, output)
            }
            manifest
        } catch (error: Throwable) {
            deleteMtciTree(staging)
            throw error
        }
    }
}
