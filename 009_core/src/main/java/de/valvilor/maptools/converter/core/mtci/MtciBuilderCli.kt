/*
 * Parses a source path, an output path and optional shard and thread counts, scans the PBF into a
 * block index, reads the header bounds, and passes both to MtciIntermediateBuilder.build while
 * printing key=value progress lines. The scan must come first because the build consumes its
 * index. It ends by printing elapsed time and total output size.
 */
package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.pbf.ParallelPbfDecodeOptions
import de.valvilor.maptools.converter.core.pbf.PbfBlockScanner
import de.valvilor.maptools.converter.core.pbf.PbfHeaderReader

import java.nio.file.Files
import java.nio.file.Path

/**
 * Command-line driver that builds an MTCI intermediate from an OSM PBF file and prints progress.
 *
 * Usage: MtciBuilderCli <source.osm.pbf> <output> [shards] [threads]
 */
fun main(arguments: Array<String>) {
    require(arguments.size >= 2) {
        "Aufruf: MtciBuilderCli <quelle.osm.pbf> <ausgabeverzeichnis> [shards] [threads]"
    }
    val source = Path.of(arguments[0]).toAbsolutePath().normalize()
    val output = Path.of(arguments[1]).toAbsolutePath().normalize()
    // A missing third argument gives 64 shards; a non-numeric one makes toInt throw
    // NumberFormatException.
    val shardCount = arguments.getOrNull(2)?.toInt() ?: 64
    // The default leaves one core free and clamps to 1..16, so 8 processors give 7 threads, 1
    // gives 1, and 32 give 16.
    val threads = arguments.getOrNull(3)?.toInt()
        ?: (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 16)
    val startedAt = System.nanoTime()
    println("MTCI phase=scan status=started source=$source bytes=${Files.size(source)}")
    val index = PbfBlockScanner.scan(source, { progress ->
        if (progress.blocksRead % 500 == 0) {
            println("MTCI phase=scan blocks=${progress.blocksRead} bytes=${progress.bytesRead}")
        }
    })
    val bounds = PbfHeaderReader.read(source).bounds
    println("MTCI phase=shards status=started blocks=${index.dataBlockCount} shards=$shardCount threads=$threads")
    val manifest = MtciIntermediateBuilder.build(
        sourcePath = source,
        index = index,
        outputDirectory = output,
        sourceBounds = bounds,
        options = MtciBuildOptions(
            shardCount = shardCount,
            parallel = ParallelPbfDecodeOptions(workerCount = threads),
        ),
        onProgress = { progress ->
            if (
                progress.completedBlocks % 250 == 0 ||
                progress.completedBlocks == progress.totalBlocks
            ) {
                // The line is printed every 250 completed blocks and again when completed equals
                // total, so the final count is shown.
                println(
                    "MTCI phase=shards blocks=${progress.completedBlocks}/${progress.totalBlocks} " +
                        "nodes=${progress.nodeCount} ways=${progress.wayCount} " +
                        "relations=${progress.relationCount}",
                )
            }
        },
    )
    val elapsedMillis = (System.nanoTime() - startedAt) / 1_000_000L
    // The size of manifest.json in the output directory is added to the byte sizes of the
    // manifest's listed files; Files.size throws if that file is absent.
    val outputBytes = manifest.files.sumOf { it.bytes } + Files.size(output.resolve("manifest.json"))
    println("MTCI status=completed elapsedMs=$elapsedMillis outputBytes=$outputBytes output=$output")
}
