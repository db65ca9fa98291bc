/*
 * Command-line entry that turns six arguments into a source directory, output path and
 * west/south/east/north bounds, runs MtciPbfWriter.write, logs sampled progress, then prints one
 * completion line from the returned report.
 */
package de.valvilor.maptools.converter.core.pbf

import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path

public fun main(arguments: Array<String>) {
    // Any other argument count throws IllegalArgumentException with the usage text.
    require(arguments.size == 6) {
        "Aufruf: MtciPbfWriterCli <mtci> <ausgabe.osm.pbf> <west> <south> <east> <north>"
    }
    val report = MtciPbfWriter.write(
        sourceDirectory = Path.of(arguments[0]),
        outputPath = Path.of(arguments[1]),
        bounds = GeoBounds(
            west = arguments[2].toDouble(),
            south = arguments[3].toDouble(),
            east = arguments[4].toDouble(),
            north = arguments[5].toDouble(),
        ),
        onProgress = { progress ->
            if (progress.writtenObjects % 100_000L == 0L) {
                // Prints only when the object count is an exact multiple of 100,000, such as 0 or
                // 200000; a callback at 200001 prints nothing.
                println("MTCI-PBF phase=${progress.phase.name.lowercase()} objects=${progress.writtenObjects} blocks=${progress.writtenBlocks}")
            }
        },
    )
    println(
        "MTCI-PBF status=completed elapsedMs=${report.elapsedMillis} bytes=${report.outputBytes} " +
            "nodes=${report.nodeCount} ways=${report.wayCount} relations=${report.relationCount} blocks=${report.dataBlockCount}",
    )
}
