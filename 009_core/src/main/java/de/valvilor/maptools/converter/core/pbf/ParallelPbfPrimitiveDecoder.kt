/*
 * Decodes each OSMData block of an indexed PBF file through a parallel pipeline and sums the
 * results into one report. Blocks are read through a single reader that stays open for the whole
 * run. The result callback adds each block's element counts and byte sizes to running totals and
 * reports progress after every block.
 */
package de.valvilor.maptools.converter.core.pbf

import java.nio.file.Path

object ParallelPbfPrimitiveDecoder {
    fun decode(
        sourcePath: Path,
        index: PbfBlockIndex,
        options: ParallelPbfDecodeOptions = ParallelPbfDecodeOptions(),
        onProgress: (ParallelPbfDecodeProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): ParallelPbfDecodeReport {
        // Other block types are skipped, so progress totals and blockCount count data blocks only.
        val dataEntries = index.entries.filter { it.type == "OSMData" }
        val started = System.nanoTime()
        // These totals are changed only inside the result callback.
        var nodes = 0L
        var ways = 0L
        var relations = 0L
        var packed = 0L
        var unpacked = 0L
        // Read once before decoding, so the report names the provider active at the start.
        val acceleration = PbfDecompression.accelerationStatus()
        PbfDataBlockReader.open(sourcePath).use { reader ->
            BoundedOrderedParallelPipeline.process(
                inputs = dataEntries,
                options = options,
                isCancelled = isCancelled,
                transform = { entry ->
                    val blob = reader.read(entry)
                    DecodedPrimitiveBlock(entry, blob.size, PrimitiveBlockDecoder.decode(blob))
                },
                onOrderedResult = { completed, block ->
                    nodes += block.statistics.nodeCount
                    ways += block.statistics.wayCount
                    relations += block.statistics.relationCount
                    packed += block.entry.blobSize
                    unpacked += block.unpackedBytes
                    onProgress(ParallelPbfDecodeProgress(completed + 1, dataEntries.size, packed, unpacked))
                },
            )
        }
        // Elapsed time is truncated to whole milliseconds; for example, 2,500,000 ns gives 2.
        return ParallelPbfDecodeReport(
            workerCount = options.workerCount, blockCount = dataEntries.size,
            nodeCount = nodes, wayCount = ways, relationCount = relations,
            packedBytes = packed, unpackedBytes = unpacked,
            elapsedMillis = (System.nanoTime() - started) / 1_000_000L,
            decompressionProvider = acceleration.activeProvider,
            hardwareAccelerated = acceleration.accelerated,
        )
    }
}
