/*
 * Benchmarks one OSM PBF file in two timed phases. First a block scan builds an index, then the
 * data blocks in that index are decoded in parallel. Both phases print progress lines only at
 * intervals. The decode report and the scan time are written together as a JSON file.
 */
package de.valvilor.maptools.converter.core.pbf

import java.nio.file.Files
import java.nio.file.Path

fun main(arguments: Array<String>) {
    // Only the source is required. The report path and the thread count are optional and
    // positional, so a thread count needs a report path before it.
    require(arguments.isNotEmpty()) {
        "Aufruf: ParallelPbfBenchmarkCli <quelle.osm.pbf> [bericht.json] [threads]"
    }

    val source = Path.of(arguments[0]).toAbsolutePath().normalize()
    require(Files.isRegularFile(source)) { "PBF-Datei nicht gefunden: $source" }

    // A relative default is resolved against the working directory.
    val reportPath = arguments.getOrNull(1)
        ?.let { Path.of(it).toAbsolutePath().normalize() }
        ?: Path.of("parallel-pbf-benchmark.json").toAbsolutePath().normalize()

    // The default keeps one processor free and is capped at 16, so 8 processors give 7 threads and
    // 1 processor gives 1. An explicit value is not capped, a non-numeric one throws
    // NumberFormatException, and values below 1 are rejected by the options.
    val options = ParallelPbfDecodeOptions(
        workerCount = arguments.getOrNull(2)?.toInt()
            ?: (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 16),
    )

    println("P0 scan source=$source bytes=${Files.size(source)}")
    val scanStartedAt = System.nanoTime()
    val index = PbfBlockScanner.scan(source, { progress ->
        if (progress.blocksRead % 500 == 0) {
            println("P0 scan blocks=${progress.blocksRead} bytes=${progress.bytesRead}")
        }
    })
    // Integer division truncates to whole milliseconds.
    val scanMillis = (System.nanoTime() - scanStartedAt) / 1_000_000L

    println("P1 decode blocks=${index.dataBlockCount} threads=${options.workerCount}")
    val report = ParallelPbfPrimitiveDecoder.decode(
        sourcePath = source,
        index = index,
        options = options,
        onProgress = { progress ->
            if (progress.completedBlocks % 250 == 0 || progress.completedBlocks == progress.totalBlocks) {
                println("P1 decode blocks=${progress.completedBlocks}/${progress.totalBlocks}")
            }
        },
    )

    // Creates any missing report directories so the write does not fail.
    Files.createDirectories(reportPath.parent)
    Files.writeString(reportPath, report.toJson(source, scanMillis))
    println("P1 completed elapsedMs=${report.elapsedMillis} report=$reportPath")
}

/**
 * The source size and processor count are read again at write time. trimIndent removes the
 * template's shared indentation.
 */
private fun ParallelPbfDecodeReport.toJson(source: Path, scanMillis: Long): String = """
    {
      "schemaVersion": 1,
      "source": "${source.toAbsolutePath().toString().jsonEscaped()}",
      "sourceBytes": ${Files.size(source)},
      "availableProcessors": ${Runtime.getRuntime().availableProcessors()},
      "workerCount": $workerCount,
      "scanMillis": $scanMillis,
      "decodeMillis": $elapsedMillis,
      "blockCount": $blockCount,
      "nodeCount": $nodeCount,
      "wayCount": $wayCount,
      "relationCount": $relationCount,
      "packedBytes": $packedBytes,
      "unpackedBytes": $unpackedBytes,
      "decompressionProvider": "$decompressionProvider",
      "hardwareAccelerated": $hardwareAccelerated
    }
""".trimIndent() + "\n"

/**
 * Escapes backslash, quote, newline, carriage return and tab. The builder is presized to the input
 * length.
 */
private fun String.jsonEscaped(): String = buildString(length) {
    this@jsonEscaped.forEach { character ->
        when (character) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(character)
        }
    }
}
