/*
 * Command-line inspector for an OSM PBF file. It reads the header and prints bounds, required and
 * optional features, producer and source. The first argument can be --scan, --decode or --preview;
 * any of these also scans the block index and prints its statistics. A third argument stores that
 * index, reads it back and validates it against the file. --decode then counts nodes and ways
 * across the OSMData blocks, and --preview builds a preview dataset over the header bounds.
 * Progress is printed in roughly ten-percent steps.
 */
package de.valvilor.maptools.converter.core.pbf

import de.valvilor.maptools.converter.core.preview.PreviewDatasetBuilder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

fun main(arguments: Array<String>) {
    val mode = arguments.firstOrNull()
    // Each of the three flags turns on block scanning, and the decode and preview steps run only
    // inside that scanning branch.
    val scanBlocks = mode == "--scan" || mode == "--decode" || mode == "--preview"
    val decodeObjects = mode == "--decode"
    val buildPreview = mode == "--preview"
    // With a flag, the path is the second argument. Without one, exactly one argument must be
    // given, because singleOrNull yields null for two or more, which raises the usage error.
    val pathText = when {
        scanBlocks -> arguments.getOrNull(1)
        else -> arguments.singleOrNull()
    } ?: throw IllegalArgumentException("Aufruf: inspectPbf|scanPbf -PpbfFile=<datei.osm.pbf>")
    val pbfFile = Path.of(pathText).toAbsolutePath().normalize()
    require(Files.isRegularFile(pbfFile)) { "PBF-Datei nicht gefunden: ${pbfFile.toAbsolutePath()}" }

    val info = PbfHeaderReader.read(pbfFile)
    println("Datei: ${pbfFile.name}")
    println("Pfad: ${pbfFile.toAbsolutePath()}")
    println("Größe: ${Files.size(pbfFile)} Byte")
    info.bounds?.let { bounds ->
        println("Grenzen: West=${bounds.west}, Süd=${bounds.south}, Ost=${bounds.east}, Nord=${bounds.north}")
    } ?: println("Grenzen: nicht im OSMHeader enthalten")
    println("Erforderliche Features: ${info.requiredFeatures.joinToString().ifEmpty { "keine" }}")
    println("Optionale Features: ${info.optionalFeatures.joinToString().ifEmpty { "keine" }}")
    println("Erzeuger: ${info.writingProgram ?: "unbekannt"}")
    println("Quelle: ${info.source ?: "nicht angegeben"}")

    if (scanBlocks) {
        val startedAt = System.nanoTime()
        var lastReportedPercent = -1
        val index = PbfBlockScanner.scan(
            path = pbfFile,
            onProgress = { progress ->
                val percent = if (progress.totalBytes == 0L) {
                    100
                } else {
                    (progress.bytesRead * 100 / progress.totalBytes).toInt()
                }
                if (percent >= lastReportedPercent + 10 || percent == 100) {
                    println("Scan: $percent % · ${progress.blocksRead} Blöcke")
                    lastReportedPercent = percent
                }
            },
        )
        // Elapsed nanoseconds are converted to fractional seconds.
        val durationSeconds = (System.nanoTime() - startedAt) / 1_000_000_000.0
        println("Blöcke gesamt: ${index.entries.size}")
        println("OSMData-Blöcke: ${index.dataBlockCount}")
        // Lists each distinct compression value with the number of blocks that use it.
        println("Kompression: ${index.entries.groupingBy { it.compression }.eachCount().entries.joinToString { "${it.key}=${it.value}" }}")
        println("Datei-SHA-256: ${index.sourceSha256}")
        println("Scandauer: %.2f s".format(durationSeconds))

        // The index file is written before validation. A mismatch after reading it back, including
        // the SHA-256 check, throws IllegalStateException and leaves the written file in place.
        arguments.getOrNull(2)?.let { outputText ->
            val outputFile = Path.of(outputText).toAbsolutePath().normalize()
            PbfBlockIndexStore.write(index, outputFile)
            val restored = PbfBlockIndexStore.read(outputFile)
            check(PbfBlockIndexStore.matchesSource(restored, pbfFile, verifySha256 = true)) {
                "Der gespeicherte Index konnte nicht gegen die Quelldatei validiert werden."
            }
            println("Index gespeichert: $outputFile")
        }

        if (decodeObjects) {
            var nodes = 0L
            var taggedNodes = 0L
            var ways = 0L
            var taggedWays = 0L
            var dataBlocks = 0
            var lastDecodePercent = -1
            // Only OSMData blocks are decoded; other block types in the index are skipped.
            val dataBlockEntries = index.entries.filter { it.type == "OSMData" }
            // use closes the reader even if decoding throws.
            PbfDataBlockReader.open(pbfFile).use { reader ->
                dataBlockEntries.forEachIndexed { index, entry ->
                    PrimitiveBlockDecoder.decode(
                        block = reader.read(entry),
                        onNode = { node ->
                            nodes += 1
                            if (node.tags.isNotEmpty()) taggedNodes += 1
                        },
                        onWay = { way ->
                            ways += 1
                            if (way.tags.isNotEmpty()) taggedWays += 1
                        },
                    )
                    dataBlocks += 1
                    // coerceAtLeast(1) guards against division by zero. For example, the third of
                    // seven blocks gives 300 / 7 = 42 percent.
                    val percent = ((index + 1) * 100) / dataBlockEntries.size.coerceAtLeast(1)
                    if (percent >= lastDecodePercent + 10 || percent == 100) {
                        println("Dekodierung: $percent % · $dataBlocks Datenblöcke")
                        lastDecodePercent = percent
                    }
                }
            }
            println("Nodes: $nodes (davon $taggedNodes mit Tags)")
            println("Ways: $ways (davon $taggedWays mit Tags)")
        }

        if (buildPreview) {
            val previewStartedAt = System.nanoTime()
            var lastPreviewProgress = ""
            val preview = PreviewDatasetBuilder.build(
                source = pbfFile,
                selectedBounds = info.bounds ?: error("Für die Vorschau fehlen geografische Grenzen."),
                index = index,
                onProgress = { progress ->
                    val percent = (progress.completed * 100) / progress.total.coerceAtLeast(1)
                    val milestone = "${progress.phase}: ${(percent / 10) * 10}"
                    if (milestone != lastPreviewProgress) {
                        println("Vorschau ${progress.phase}: $percent %")
                        lastPreviewProgress = milestone
                    }
                },
            )
            val previewSeconds = (System.nanoTime() - previewStartedAt) / 1_000_000_000.0
            println("Vorschau-Punkte: ${preview.points.size}")
            println("Vorschau-Linien: ${preview.polylines.size}")
            println("Vorschau-Beschriftungen: ${preview.labels.size}")
            println("Beschriftungsklassen: ${preview.labels.groupingBy { it.labelClass }.eachCount().entries.joinToString { "${it.key}=${it.value}" }}")
            // At most the first twelve label texts are shown as samples.
            println("Beispiele: ${preview.labels.take(12).joinToString { it.text }}")
            println("Vorschau-Aufbau: %.2f s".format(previewSeconds))
        }
    }
}
