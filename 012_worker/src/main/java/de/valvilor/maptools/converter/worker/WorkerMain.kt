/*
 * Runs one map-conversion command, chosen by the first argument, and reports progress as
 * "MTC-WORKER key=value" lines on standard output; the process exits with 0 on success or 1 after
 * any Throwable. Several commands write to a ".partial" sibling, check it, move it into place and
 * remove leftovers in finally blocks. Cropping first tries the MTCI path (block scan, cached
 * intermediate build, spatial selection, materialization, PBF write) and falls back to Osmosis
 * only when every area is a rectangle. Combine crops each overlapping source that way and merges
 * them with Osmosis. Phases without their own progress callbacks get a daemon heartbeat thread
 * that is stopped through the AtomicBoolean it returns.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import de.valvilor.maptools.converter.core.elevation.ElevationConversionRequest
import de.valvilor.maptools.converter.core.elevation.ElevationConverter
import de.valvilor.maptools.converter.core.elevation.ElevationExecutionPolicy
import de.valvilor.maptools.converter.core.mapsforge.MapsforgeMapSource
import de.valvilor.maptools.converter.core.mtci.MtciBuildOptions
import de.valvilor.maptools.converter.core.mtci.MtciIntermediateBuilder
import de.valvilor.maptools.converter.core.mtci.MtciSelectionMaterializer
import de.valvilor.maptools.converter.core.mtci.MtciSpatialPhase
import de.valvilor.maptools.converter.core.mtci.MtciSpatialSelector
import de.valvilor.maptools.converter.core.pbf.MtciPbfWritePhase
import de.valvilor.maptools.converter.core.pbf.MtciPbfWriter
import de.valvilor.maptools.converter.core.pbf.PbfBlockScanner
import de.valvilor.maptools.converter.core.pbf.PbfHeaderReader
import de.valvilor.maptools.converter.core.raster.RasterImageConversionRequest
import de.valvilor.maptools.converter.core.raster.RasterImageConverter

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread
import kotlin.ranges.coerceAtMost

import org.openstreetmap.osmosis.core.Osmosis

/**
 * Minimum gap between throttled progress lines: 250_000_000 ns is 0.25 s.
 */
private const val PROGRESS_REPORT_INTERVAL_NANOS = 250_000_000L

fun main(arguments: Array<String>) {
    val exitCode = try {
        // Runs inside the try, so a failure while creating the temporary directory is also
        // reported and ends with exit code 1.
        configureTemporaryDirectory(arguments)
        when (arguments.firstOrNull()) {
            "crop" -> runCrop(CropRequest.parse(arguments))
            "combine" -> runCombine(CombineRequest.parse(arguments))
            "mapsforge" -> runMapsforge(MapsforgeRequest.parse(arguments))
            "mapsforge-source" -> runMapsforgeSource(MapsforgeSourceRequest.parse(arguments))
            "poi-convert" -> runPoiConvert(PoiConvertRequest.parse(arguments))
            "poi-merge" -> runPoiMerge(PoiMergeRequest.parse(arguments))
            "elevation" -> runElevation(ElevationRequest.parse(arguments))
            "raster-image" -> runRasterImage(RasterImageRequest.parse(arguments))
            else -> error(
                "Unbekannter Worker-Befehl. Erwartet: " +
                    "crop, combine, mapsforge, mapsforge-source, poi-convert, poi-merge, elevation oder raster-image."
            )
        }
        0
    } catch (exception: Throwable) {
        // Follows the cause chain to its innermost exception, because that message is usually the
        // most specific. For example, a wrapper whose cause is an IOException reports the
        // IOException's message, or its class name if the message is null.
        val root = generateSequence(exception) { it.cause }.last()
        System.err.println("MTC-WORKER status=failed message=${root.message ?: root.javaClass.simpleName}")
        exception.printStackTrace(System.err)
        1
    }
    // Always ends the JVM with the computed code, 0 after a normal return and 1 after any caught
    // Throwable.
    System.exit(exitCode)
}

private fun runElevation(request: ElevationRequest) {
    Files.createDirectories(request.temporaryDirectory)
    val executionOptions = ElevationExecutionPolicy.detect()
    println(
        "MTC-WORKER phase=elevation status=started format=${request.outputFormat.name} " +
            "workers=${executionOptions.workerCount} bufferBytes=${executionOptions.bufferBytesPerWorker}"
    )
    // Captured and updated by the progress lambda below, so the throttle state lives across
    // callbacks.
    var lastReportNanos = 0L
    val report = ElevationConverter.convert(
        ElevationConversionRequest(
            inputs = request.inputs,
            output = request.output,
            outputFormat = request.outputFormat,
            areas = request.areas,
            executionOptions = executionOptions
        ),
        { completedCells, totalCells ->
            val now = System.nanoTime()
            // A line is printed when the last cell completes or when at least 250 ms have passed
            // since the last printed line. With callbacks every 100 ms, roughly every third one
            // prints.
            if (completedCells == totalCells || now - lastReportNanos >= PROGRESS_REPORT_INTERVAL_NANOS) {
                println("MTC-WORKER phase=elevation status=running current=$completedCells total=$totalCells")
                lastReportNanos = now
            }
        }
    )
    // The reported byte count is the sum over all output files the converter produced.
    val bytes = report.outputs.sumOf { Files.size(it) }
    println(
        "MTC-WORKER phase=elevation status=completed outputs=${report.outputs.size} " +
            "cells=${report.sampledCells} populated=${report.populatedCells} bytes=$bytes"
    )
}

private fun runRasterImage(request: RasterImageRequest) {
    Files.createDirectories(request.temporaryDirectory)
    println("MTC-WORKER phase=raster-image status=started sources=${request.inputs.size}")
    var lastReportNanos = 0L
    val report = RasterImageConverter.convert(
        RasterImageConversionRequest(inputs = request.inputs, output = request.output, areas = request.areas),
        { completedPixels, totalPixels ->
            val now = System.nanoTime()
            // The last step is always reported; otherwise reports are at least 250 ms apart.
            if (completedPixels == totalPixels || now - lastReportNanos >= PROGRESS_REPORT_INTERVAL_NANOS) {
                println("MTC-WORKER phase=raster-image status=running current=$completedPixels total=$totalPixels")
                lastReportNanos = now
            }
        }
    )
    println(
        "MTC-WORKER phase=raster-image status=completed pixels=${report.sampledPixels} " +
            "populated=${report.populatedPixels} bytes=${Files.size(report.output)}"
    )
}

/**
 * Copies the input to a ".partial" file, optionally filters it spatially in place, converts its
 * schema in place and only then moves it to the final name. A failure at any step leaves no output
 * file behind.
 */
private fun runPoiConvert(request: PoiConvertRequest) {
    val outputDirectory = checkNotNull(request.output.parent) { "POI-Ausgabe besitzt kein Verzeichnis." }
    Files.createDirectories(outputDirectory)
    Files.createDirectories(request.temporaryDirectory)
    // Checked before any copying, so an existing output is never overwritten and no work is done
    // in that case.
    require(!Files.exists(request.output)) { "Die POI-Ausgabedatei existiert bereits: ${request.output}" }
    val temporary = request.output.partial()
    // Removes a stale partial from an earlier run, because Files.copy without REPLACE_EXISTING
    // fails when the target already exists.
    Files.deleteIfExists(temporary)
    val progressActive = startHeartbeat("poi-convert")
    try {
        println(
            "MTC-WORKER phase=poi-convert status=started " +
                "source=${request.sourceSchema.metadataVersion} target=${request.targetSchema.metadataVersion}"
        )
        Files.copy(request.input, temporary)
        // Spatial filtering is skipped entirely when no areas were requested.
        request.areas?.let { areas ->
            val report = MapsforgePoiSpatialFilter.filter(temporary, request.sourceSchema, areas)
            println(
                "MTC-WORKER phase=poi-filter status=completed selected=${report.selectedCount} " +
                    "source=${report.sourceCount}"
            )
        }
        MapsforgePoiSchemaConverter.convert(
            path = temporary,
            source = request.sourceSchema,
            target = request.targetSchema
        )
        // After the move the partial no longer exists, so the delete in finally only has an effect
        // when a step failed.
        temporary.moveAtomically(request.output)
        println("MTC-WORKER phase=poi-convert status=completed bytes=${Files.size(request.output)}")
    } finally {
        progressActive.set(false)
        Files.deleteIfExists(temporary)
    }
}

private fun runPoiMerge(request: PoiMergeRequest) {
    val outputDirectory = checkNotNull(request.output.parent) { "POI-Ausgabe besitzt kein Verzeichnis." }
    Files.createDirectories(outputDirectory)
    Files.createDirectories(request.temporaryDirectory)
    require(!Files.exists(request.output)) { "Die POI-Ausgabedatei existiert bereits: ${request.output}" }
    val outputTemporary = request.output.partial()
    // Collects every temporary per-source file so that the finally block can delete them all.
    val normalizedInputs = mutableListOf<Path>()
    val progressActive = startHeartbeat("poi-merge")
    Files.deleteIfExists(outputTemporary)
    try {
        println(
            "MTC-WORKER phase=poi-merge status=started " +
                "sources=${request.sources.size} target=${request.targetSchema.metadataVersion}"
        )
        // Jede Quelle wird kopiert, räumlich gefiltert und in das Zielschema überführt, bevor alle zusammengeführt werden.
        request.sources.forEachIndexed { index, source ->
            val normalized = request.temporaryDirectory.resolve(
                "poi-merge-${ProcessHandle.current().pid()}-${index.toString().padStart(4, '0')}.poi"
            )
            Files.deleteIfExists(normalized)
            // The path is recorded before the copy, so a copy that fails halfway still gets
            // cleaned up.
            normalizedInputs.add(normalized)
            Files.copy(source.path, normalized)
            // Filtering uses each source's own schema because it runs before the conversion to the
            // target schema.
            val filter = MapsforgePoiSpatialFilter.filter(normalized, source.schema, request.areas)
            MapsforgePoiSchemaConverter.convert(
                path = normalized,
                source = source.schema,
                target = request.targetSchema
            )
            println(
                "MTC-WORKER phase=poi-filter status=completed source=${index + 1} selected=${filter.selectedCount} " +
                    "total=${filter.sourceCount}"
            )
        }
        // All normalized inputs now share the target schema, so the merger reads them with that
        // single schema.
        val report = MapsforgePoiMerger.merge(
            inputs = normalizedInputs,
            output = outputTemporary,
            schema = request.targetSchema
        )
        outputTemporary.moveAtomically(request.output)
        println(
            "MTC-WORKER phase=poi-merge status=completed sources=${request.sources.size} " +
                "input=${report.sourceCount} output=${report.outputCount} duplicates=${report.duplicateCount} " +
                "bytes=${Files.size(request.output)}"
        )
    } finally {
        progressActive.set(false)
        Files.deleteIfExists(outputTemporary)
        normalizedInputs.forEach(Files::deleteIfExists)
    }
}

/**
 * Exports straight to the final output path with two independent throttles: one for the write
 * phases and one for per-file progress.
 */
private fun runMapsforgeSource(request: MapsforgeSourceRequest) {
    val outputDirectory = checkNotNull(request.output.parent) { "Ausgabeziel besitzt kein Verzeichnis." }
    Files.createDirectories(outputDirectory)
    require(!Files.exists(request.output)) { "Die Ausgabedatei existiert bereits: ${request.output}" }
    println("MTC-WORKER phase=mapsforge-source status=started source=${request.input.fileName}")
    var lastReportNanos = 0L
    var lastWriteReportNanos = 0L
    var lastWritePhase = ""
    val report = MapsforgeMapSource.exportToPbf(
        source = request.input,
        output = request.output,
        areas = request.areas,
        namespace = request.namespace,
        onProgress = { progress ->
            val now = System.nanoTime()
            val phase = progress.phase.name
            if (phase != lastWritePhase || now - lastWriteReportNanos >= PROGRESS_REPORT_INTERVAL_NANOS) {
                println(
                    "MTC-WORKER phase=mapsforge-source status=running writePhase=$phase " +
                        "current=${progress.writtenObjects} total=${progress.expectedObjects ?: 0L} " +
                        "blocks=${progress.writtenBlocks}"
                )
                lastWritePhase = phase
                lastWriteReportNanos = now
            }
        },
        temporaryDirectory = request.temporaryDirectory
    ) { completedFiles, totalFiles, selectedObjects ->
        val now = System.nanoTime()
        // Same rule as elsewhere: the final file always prints, otherwise at most one line per 250
        // ms.
        if (completedFiles == totalFiles || now - lastReportNanos >= PROGRESS_REPORT_INTERVAL_NANOS) {
            println(
                "MTC-WORKER phase=mapsforge-source status=running current=$completedFiles total=$totalFiles " +
                    "selected=$selectedObjects"
            )
            lastReportNanos = now
        }
    }
    println(
        "MTC-WORKER phase=mapsforge-source status=completed nodes=${report.nodeCount} " +
            "ways=${report.wayCount} relations=${report.relationCount} bytes=${report.outputBytes}"
    )
}

private fun runCombine(request: CombineRequest) {
    val outputDirectory = checkNotNull(request.output.parent) { "Ausgabeziel besitzt kein Verzeichnis." }
    Files.createDirectories(outputDirectory)
    Files.createDirectories(request.temporaryDirectory)
    require(!Files.exists(request.output)) { "Die Ausgabedatei existiert bereits: ${request.output}" }
    // A fresh directory per run holds the cropped copies and is deleted as a whole in finally.
    val workDirectory = Files.createTempDirectory(request.temporaryDirectory, "combine-")
    val temporaryOutput = request.output.resolveSibling("${request.output.fileName}.partial")
    Files.deleteIfExists(temporaryOutput)
    try {
        // Quellen ohne Bounds im Header werden immer übernommen.
        val selectedInputs = request.inputs.filter { source ->
            val sourceBounds = PbfHeaderReader.read(source).bounds
            // A source with header bounds is kept only if those bounds intersect the bounds of at
            // least one requested area.
            sourceBounds == null || request.areas.any { sourceBounds.intersects(it.bounds) }
        }
        require(selectedInputs.isNotEmpty()) { "Keine Quelle überschneidet den gewählten Exportbereich." }
        val preparedInputs = selectedInputs.mapIndexed { index, source ->
            if (source in request.preCroppedInputs) {
                println(
                    "MTC-WORKER phase=combine-crop status=skipped current=${index + 1} " +
                        "total=${selectedInputs.size} source=${source.fileName}"
                )
                source
            } else {
                println(
                    "MTC-WORKER phase=combine-crop status=running current=${index + 1} total=${selectedInputs.size}"
                )
                // Zero-padded per position, for example index 5 becomes source-005.osm.pbf inside
                // the work directory.
                val output = workDirectory.resolve("source-${index.toString().padStart(3, '0')}.osm.pbf")
                val sourceRequest = CropRequest(
                    input = source,
                    output = output,
                    bounds = request.bounds,
                    cacheDirectory = request.cacheDirectory,
                    temporaryDirectory = request.temporaryDirectory,
                    areas = request.areas
                )
                try {
                    runFastCrop(sourceRequest)
                } catch (exception: Throwable) {
                    // Same rule as in runCrop: without all-rectangular areas the fast-crop failure
                    // is rethrown unchanged.
                    if (sourceRequest.areas.any { it !is GeoRectangleRegion }) throw exception
                    // Removes whatever the failed fast crop left before Osmosis writes its own
                    // partial.
                    Files.deleteIfExists(output)
                    val temporary = output.resolveSibling("${output.fileName}.partial")
                    Files.deleteIfExists(temporary)
                    System.err.println(
                        "MTC-WORKER phase=combine-crop status=fallback source=${source.fileName} " +
                            "message=${exception.message ?: exception.javaClass.simpleName}"
                    )
                    runOsmosisCrop(sourceRequest, temporary)
                    temporary.moveAtomically(output)
                }
                output
            }
        }
        if (preparedInputs.size == 1) {
            val single = preparedInputs.single()
            if (single in request.preCroppedInputs) {
                // Vorab zugeschnittene Quellen bleiben erhalten; das Ziel bekommt deshalb eine Kopie.
                Files.copy(single, temporaryOutput)
                temporaryOutput.moveAtomically(request.output)
            } else {
                // A freshly cropped file lives in the work directory and would be deleted anyway,
                // so it is moved instead of copied.
                single.moveAtomically(request.output)
            }
        } else {
            println("MTC-WORKER phase=combine-merge status=started sources=${preparedInputs.size}")
            val progressActive = startHeartbeat("combine-merge")
            try {
                // Osmosis writes the merged result into the partial file, which is checked for
                // existence and non-zero size before it is moved.
                Osmosis.run(request.osmosisMergeArguments(preparedInputs, temporaryOutput))
            } finally {
                progressActive.set(false)
            }
            require(Files.isRegularFile(temporaryOutput) && Files.size(temporaryOutput) > 0L) {
                "Osmosis hat keine kombinierte PBF-Datei erzeugt."
            }
            temporaryOutput.moveAtomically(request.output)
        }
        // Re-reads the header of the final file as a check before completion is reported.
        PbfHeaderReader.read(request.output)
        println("MTC-WORKER phase=combine-merge status=completed bytes=${Files.size(request.output)}")
    } finally {
        Files.deleteIfExists(temporaryOutput)
        // Also removes every intermediate crop produced above.
        if (Files.exists(workDirectory)) workDirectory.deleteTree()
    }
}

private fun runCrop(request: CropRequest) {
    val outputDirectory = checkNotNull(request.output.parent) { "Ausgabeziel besitzt kein Verzeichnis." }
    Files.createDirectories(outputDirectory)
    require(!Files.exists(request.output)) { "Die Ausgabedatei existiert bereits: ${request.output}" }
    // Used only by the Osmosis fallback; the fast crop writes request.output directly.
    val temporary = request.output.resolveSibling("${request.output.fileName}.partial")
    Files.deleteIfExists(temporary)
    // Stays null unless the fallback starts a heartbeat, hence the safe call in finally.
    var fallbackActive: AtomicBoolean? = null
    try {
        println("MTC-WORKER phase=crop status=started")
        try {
            runFastCrop(request)
        } catch (exception: Throwable) {
            // Der Osmosis-Fallback greift nur, wenn alle Bereiche Rechtecke sind.
            if (request.areas.any { it !is GeoRectangleRegion }) throw exception
            // This is the same path as temporary; it and any output from the failed fast crop are
            // removed before Osmosis starts.
            Files.deleteIfExists(request.output.resolveSibling("${request.output.fileName}.partial"))
            Files.deleteIfExists(request.output)
            System.err.println(
                "MTC-WORKER phase=crop status=fallback message=${exception.message ?: exception.javaClass.simpleName}"
            )
            fallbackActive = startHeartbeat("crop")
            runOsmosisCrop(request, temporary)
            require(Files.isRegularFile(temporary) && Files.size(temporary) > 0L) {
                "Osmosis hat keine gültige Ausgabedatei erzeugt."
            }
            temporary.moveAtomically(request.output)
        }
        println("MTC-WORKER phase=crop status=completed bytes=${Files.size(request.output)}")
    } finally {
        fallbackActive?.set(false)
        Files.deleteIfExists(temporary)
    }
}

private fun runFastCrop(request: CropRequest) {
    Files.createDirectories(request.cacheDirectory)
    // Removes selection and partial directories left by interrupted earlier runs before new ones
    // are created here.
    cleanupStaleIntermediateDirectories(request.cacheDirectory)
    println("MTC-WORKER phase=mtci-index status=started")
    val index = PbfBlockScanner.scan(request.input, { progress ->
        if (progress.blocksRead % 100 == 0 || progress.bytesRead == progress.totalBytes) {
            println("MTC-WORKER phase=mtci-index status=running current=${progress.bytesRead} total=${progress.totalBytes}")
        }
    })
    // The cache key combines the source hash and size, so an unchanged source reuses its
    // intermediate across runs.
    val intermediate = request.cacheDirectory.resolve("${index.sourceSha256}-${index.sourceSize}")
    val manifest = intermediate.resolve("manifest.json")
    // Valid only if the manifest exists and contains the exact hash text. This is a substring
    // check that also depends on the manifest's "key": "value" spacing.
    val valid = Files.isRegularFile(manifest) &&
        Files.readString(manifest).contains("\"sourceSha256\": \"${index.sourceSha256}\"")
    if (!valid) {
        // An incomplete or mismatched intermediate is removed so that the build starts from an
        // empty directory.
        if (Files.exists(intermediate)) intermediate.deleteTree()
        println("MTC-WORKER phase=mtci-build status=started")
        MtciIntermediateBuilder.build(
            request.input,
            index = index,
            outputDirectory = intermediate,
            sourceBounds = PbfHeaderReader.read(request.input).bounds,
            options = MtciBuildOptions(),
            onProgress = { progress ->
                if (progress.completedBlocks % 50 == 0 || progress.completedBlocks == progress.totalBlocks) {
                    println(
                        "MTC-WORKER phase=mtci-build status=running current=${progress.completedBlocks} " +
                            "total=${progress.totalBlocks}"
                    )
                }
            }
        )
        println("MTC-WORKER phase=mtci-build status=completed")
    } else {
        println("MTC-WORKER phase=mtci-build status=cached")
    }
    // Totals come from the manifest, whether it was just built or cached.
    val objectCounts = manifest.readSelectionTotals()
    // Wege werden zweimal durchlaufen: bei der Auswahl und bei der Auflösung ihrer Abhängigkeiten.
    val requestedTotal = objectCounts.nodes + objectCounts.ways * 2 + objectCounts.relations
    println("MTC-WORKER phase=mtci-select status=started")
    val selection = MtciSpatialSelector.analyze(intermediate, request.areas, { progress ->
        val current = when (progress.phase) {
            MtciSpatialPhase.NODES -> progress.visitedObjects
            MtciSpatialPhase.WAYS -> objectCounts.nodes + progress.visitedObjects
            MtciSpatialPhase.RELATIONS -> objectCounts.nodes + objectCounts.ways + progress.visitedObjects
            MtciSpatialPhase.RELATION_DEPENDENCIES -> objectCounts.nodes + objectCounts.ways + objectCounts.relations
            MtciSpatialPhase.WAY_DEPENDENCIES ->
                objectCounts.nodes + objectCounts.ways + objectCounts.relations + progress.visitedObjects
        }
        // Clamped so that a phase visiting more objects than counted never reports past the total.
        val pass = current.coerceAtMost(requestedTotal)
        println("MTC-WORKER phase=mtci-select status=running current=$pass total=$requestedTotal")
    })
    // Forces a final current=total line whatever the last callback reported.
    println("MTC-WORKER phase=mtci-select status=completed current=$requestedTotal total=$requestedTotal")
    // The random name starts with "selection-", so a directory left by a crash is removed by
    // cleanupStaleIntermediateDirectories on a later run.
    val selectedIntermediate = request.cacheDirectory.resolve("selection-${UUID.randomUUID()}")
    try {
        println("MTC-WORKER phase=mtci-materialize status=started")
        val materialized = MtciSelectionMaterializer.materialize(
            intermediate,
            selection,
            selectedIntermediate,
            progress = { progress ->
                println(
                    "MTC-WORKER phase=mtci-materialize-${progress.phase.name.lowercase()} status=running " +
                        "current=${progress.writtenObjects} total=${progress.expectedObjects}"
                )
            }
        )
        println("MTC-WORKER phase=mtci-pbf status=started")
        MtciPbfWriter.write(selectedIntermediate, request.output, request.bounds, { progress ->
            if (progress.writtenBlocks % 10 == 0) {
                val totalObjects = when (progress.phase) {
                    MtciPbfWritePhase.NODES -> materialized.nodeCount
                    MtciPbfWritePhase.WAYS -> materialized.wayCount
                    MtciPbfWritePhase.RELATIONS -> materialized.relationCount
                }
                println(
                    "MTC-WORKER phase=mtci-pbf-${progress.phase.name.lowercase()} status=running " +
                        "current=${progress.writtenObjects} total=$totalObjects blocks=${progress.writtenBlocks}"
                )
            }
        })
        PbfHeaderReader.read(request.output)
        println("MTC-WORKER phase=mtci-pbf status=completed")
    } finally {
        // Only the per-run selection is deleted; the cached intermediate stays for reuse.
        if (Files.exists(selectedIntermediate)) selectedIntermediate.deleteTree()
    }
}

private fun runOsmosisCrop(request: CropRequest, output: Path) {
    // A single area goes straight to the output with one Osmosis run.
    if (request.areas.size == 1) {
        Osmosis.run(request.osmosisArguments(output))
        return
    }
    val workDirectory = Files.createTempDirectory(request.temporaryDirectory, "osmosis-multi-")
    try {
        // Each area is cropped separately to its own bounds, giving one file per area in a
        // temporary directory.
        val partials = request.areas.mapIndexed { index, area ->
            val path = workDirectory.resolve("area-${index.toString().padStart(3, '0')}.osm.pbf")
            Osmosis.run(request.copy(bounds = area.bounds, areas = listOf(area)).osmosisArguments(path))
            path
        }
        if (partials.size == 1) {
            partials.single().moveAtomically(output)
        } else {
            // This request is built only to produce the Osmosis merge arguments for the per-area
            // files.
            val combine = CombineRequest(
                inputs = partials,
                output = output,
                bounds = request.bounds,
                cacheDirectory = request.cacheDirectory,
                temporaryDirectory = request.temporaryDirectory,
                areas = request.areas
            )
            Osmosis.run(combine.osmosisMergeArguments(partials, output))
        }
    } finally {
        // Removes the per-area files after the merge or after a failure.
        workDirectory.deleteTree()
    }
}

private fun Path.readSelectionTotals(): SelectionTotals {
    val text = Files.readString(this)
    return SelectionTotals(
        nodes = readSelectionCount(text, "nodeCount"),
        ways = readSelectionCount(text, "wayCount"),
        relations = readSelectionCount(text, "relationCount")
    )
}

/**
 * Deletes only directories whose names start with ".selection-" or "selection-" or contain
 * ".partial-"; plain files are left alone.
 */
private fun cleanupStaleIntermediateDirectories(cacheDirectory: Path) {
    Files.list(cacheDirectory).use { entries ->
        entries
            .filter { candidate ->
                val name = candidate.fileName.toString()
                name.startsWith(".selection-") || name.startsWith("selection-") || name.contains(".partial-")
            }
            .forEach { candidate ->
                if (Files.isDirectory(candidate)) candidate.deleteTree()
            }
    }
}

private fun Path.deleteTree() {
    // Works on the absolute, normalized path, and a path that does not exist is a no-op.
    val normalized = toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return
    Files.walk(normalized).use { paths ->
        paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
    }
}

private fun Path.moveAtomically(target: Path) {
    try {
        // Without REPLACE_EXISTING, both moves fail if the target already exists.
        Files.move(this, target, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: AtomicMoveNotSupportedException) {
        // Filesystems that cannot move atomically get an ordinary move instead.
        Files.move(this, target)
    }
}

/**
 * Führt Karten- und POI-Schreiber nacheinander im Worker aus.
 */
private fun runMapsforge(request: MapsforgeRequest) {
    // Writes the map output first and the POI output second; either is skipped when its path is
    // null.
    Files.createDirectories(request.temporaryDirectory)
    request.mapOutput?.let { output ->
        val externalTagMapping = Files.createTempFile(request.temporaryDirectory, "tag-mapping-", ".xml")
        try {
            MapsforgeTagMapping.write(request.content, externalTagMapping)
            runMapsforgeOutput("map", output, request.mapArguments(output.partial(), externalTagMapping))
        } finally {
            Files.deleteIfExists(externalTagMapping)
        }
    }
    request.poiOutput?.let { output ->
        runMapsforgeOutput("poi", output, request.poiArguments(output.partial())) { temporary ->
            // Osmosis schreibt POI-Schema v4; für v3 wird die Datei nachträglich umgewandelt.
            if (request.poiSchemaVersion == PoiSchemaVersion.V3) {
                println("MTC-WORKER phase=mapsforge-poi-schema-v3 status=started")
                // Converts the partial file in place before it is moved, so the final file only
                // ever appears in the requested schema.
                MapsforgePoiSchemaConverter.convertV4ToV3(temporary)
                println("MTC-WORKER phase=mapsforge-poi-schema-v3 status=completed")
            }
        }
    }
}

private fun runMapsforgeOutput(
    kind: String,
    output: Path,
    arguments: Array<String>,
    afterWrite: (Path) -> Unit = {}
) {
    // The absolute path guarantees a parent even for a bare file name.
    Files.createDirectories(output.toAbsolutePath().parent)
    require(!Files.exists(output)) { "Die Ausgabedatei existiert bereits: $output" }
    val temporary = output.partial()
    Files.deleteIfExists(temporary)
    val progressActive = startHeartbeat("mapsforge-$kind")
    try {
        // Takes the value of the first "type=" argument for the start line; for example, "type=hd"
        // gives processor=hd. Without one, nothing is appended.
        val processor = arguments.firstOrNull { it.startsWith("type=") }?.substringAfter('=')
        println("MTC-WORKER phase=mapsforge-$kind status=started${processor?.let { " processor=$it" }.orEmpty()}")
        Osmosis.run(arguments)
        // Osmosis must have written a non-empty partial file; otherwise the command fails before
        // anything is moved.
        require(Files.isRegularFile(temporary) && Files.size(temporary) > 0L) {
            "Der Mapsforge-$kind-Writer hat keine Datei erzeugt."
        }
        // Post-processing runs on the partial before the move, so a failure here leaves no output
        // file.
        afterWrite(temporary)
        try {
            Files.move(temporary, output, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary, output)
        }
        println("MTC-WORKER phase=mapsforge-$kind status=completed bytes=${Files.size(output)}")
    } finally {
        progressActive.set(false)
        Files.deleteIfExists(temporary)
    }
}

/**
 * Meldet lange Phasen alle fünf Sekunden als Lebenszeichen, bis das zurückgegebene Flag auf false gesetzt wird.
 */
private fun startHeartbeat(phase: String): AtomicBoolean {
    val active = AtomicBoolean(true)
    val startedAt = System.nanoTime()
    // A daemon thread does not keep the JVM alive if the flag is never cleared.
    thread(name = "maptools-worker-progress-$phase", isDaemon = true) {
        while (active.get()) {
            Thread.sleep(5_000L)
            // Checked again after sleeping so that no line is printed once the flag has been
            // cleared during the sleep.
            if (!active.get()) break
            // Integer division truncates; for example, 10.7 s elapsed prints 10.
            val elapsedSeconds = (System.nanoTime() - startedAt) / 1_000_000_000L
            println("MTC-WORKER phase=$phase status=running elapsedSeconds=$elapsedSeconds")
        }
    }
    return active
}

/**
 * Setzt java.io.tmpdir auf das per --temp-dir übergebene Verzeichnis, sonst auf .maptools-temp.
 */
private fun configureTemporaryDirectory(arguments: Array<String>) {
    // Takes the argument right after "--temp-dir". If the flag is the last argument it is ignored
    // and the default directory is used.
    val requested = arguments.indexOf("--temp-dir")
        .takeIf { it >= 0 && it + 1 < arguments.size }
        ?.let { arguments[it + 1] }
    val directory = requested?.let(Path::of) ?: Path.of(".maptools-temp")
    val absolute = directory.toAbsolutePath().normalize()
    Files.createDirectories(absolute)
    // Set before any command is dispatched, since main calls this first.
    System.setProperty("java.io.tmpdir", absolute.toString())
}

/**
 * For example, out.map becomes out.map.partial in the same directory.
 */
private fun Path.partial(): Path = resolveSibling("${fileName}.partial")

/**
 * Takes the first "name": digits match in the manifest text; for example, "nodeCount": 1234 gives
 * 1234. A missing key or a value too large for a Long ends in an error.
 */
private fun readSelectionCount(text: String, name: String): Long =
    Regex(""""$name"\s*:\s*([0-9]+)""")
        .find(text)
        ?.groupValues
        ?.get(1)
        ?.toLongOrNull()
        ?: error("Im MTCI-Manifest fehlt $name.")
