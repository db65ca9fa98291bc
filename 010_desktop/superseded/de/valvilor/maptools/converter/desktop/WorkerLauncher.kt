/*
 * Runs conversion jobs (elevation, POI conversion and merging, mapsforge source building, PBF
 * cropping and combining, mapsforge export) in a separate worker process. Each public method turns
 * its parameters into a command-line argument list and hands it to runWorker. runWorker refuses
 * existing outputs, starts the packaged worker or a java command on the current classpath, and
 * streams merged output into a new log file and the callback while it polls for cancellation. A
 * run succeeds only when the exit code is zero, no failure status line appears, and every output
 * is non-empty; otherwise the process tree is killed and the outputs are deleted. mapsforge may
 * retry once with a fallback processor chosen from the failed run's log.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoCircleRegion
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.MapsforgeProcessorPolicy
import de.valvilor.maptools.converter.core.MapsforgeProcessorType
import de.valvilor.maptools.converter.core.PoiSchemaVersion

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.TimeUnit

internal object WorkerLauncher {
    fun elevation(
        inputs: List<Path>,
        output: Path,
        outputFormat: ElevationOutputFormat,
        areas: List<GeoSelectionRegion>,
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        logDirectory: Path = PlatformDirectories.logDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): WorkerResult {
        require(inputs.isNotEmpty()) { "Mindestens eine Höhendatenquelle ist erforderlich." }
        return runWorker(
            arguments = buildList {
                add("elevation")
                // Each input becomes its own flag pair, so two sources give "--input a --input b"
                // in list order.
                inputs.forEach { addAll(listOf("--input", it.toString())) }
                // encodeAreas rejects an empty list, so an empty areas argument fails here before
                // any process or log file is created.
                addAll(listOf(
                    "--output", output.toString(),
                    "--format", outputFormat.name,
                    "--temp-dir", temporaryDirectory.toString(),
                    "--areas", encodeAreas(areas),
                ))
            },
            outputs = listOf(output),
            logDirectory = logDirectory,
            onLogLine = onLogLine,
            isCancelled = isCancelled,
        )
    }

    fun convertPoi(
        input: Path,
        output: Path,
        sourceSchema: PoiSchemaVersion,
        targetSchema: PoiSchemaVersion,
        areas: List<GeoSelectionRegion>? = null,
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        logDirectory: Path = PlatformDirectories.logDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): WorkerResult =
        runWorker(
            arguments = buildList {
                addAll(listOf(
                    "poi-convert",
                    "--input", input.toString(),
                    "--output", output.toString(),
                    "--source-schema", sourceSchema.metadataVersion.toString(),
                    "--target-schema", targetSchema.metadataVersion.toString(),
                    "--temp-dir", temporaryDirectory.toString(),
                ))
                // A null areas list omits the flag entirely. An empty but non-null list still
                // fails in encodeAreas.
                if (areas != null) addAll(listOf("--areas", encodeAreas(areas)))
            },
            outputs = listOf(output),
            logDirectory = logDirectory,
            onLogLine = onLogLine,
            isCancelled = isCancelled,
        )

    fun mergePoi(
        sources: List<Pair<Path, PoiSchemaVersion>>,
        output: Path,
        targetSchema: PoiSchemaVersion,
        areas: List<GeoSelectionRegion>,
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        logDirectory: Path = PlatformDirectories.logDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): WorkerResult {
        require(sources.isNotEmpty()) { "Mindestens eine POI-Quelle ist erforderlich." }
        return runWorker(
            arguments = buildList {
                add("poi-merge")
                // Each source's --source-schema follows directly after its --input, so the pairing
                // is carried only by flag order.
                sources.forEach { (path, schema) ->
                    addAll(listOf(
                        "--input", path.toString(),
                        "--source-schema", schema.metadataVersion.toString(),
                    ))
                }
                addAll(listOf(
                    "--output", output.toString(),
                    "--target-schema", targetSchema.metadataVersion.toString(),
                    "--temp-dir", temporaryDirectory.toString(),
                    "--areas", encodeAreas(areas),
                ))
            },
            outputs = listOf(output),
            logDirectory = logDirectory,
            onLogLine = onLogLine,
            isCancelled = isCancelled,
        )
    }

    /**
     * bounds only supplies the default single-rectangle area and is never passed on directly.
     * There is no logDirectory parameter, so runWorker's default log directory is used.
     */
    fun materializeMapsforgeSource(
        input: Path,
        output: Path,
        bounds: GeoBounds,
        namespace: Int,
        areas: List<GeoSelectionRegion> =
            listOf(GeoRectangleRegion(bounds)),
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): WorkerResult =
        runWorker(
            arguments = listOf(
                "mapsforge-source",
                "--input", input.toString(),
                "--output", output.toString(),
                "--temp-dir", temporaryDirectory.toString(),
                "--namespace", namespace.toString(),
                "--areas", encodeAreas(areas),
            ),
            outputs = listOf(output),
            onLogLine = onLogLine,
            isCancelled = isCancelled,
        )

    /**
     * As in materializeMapsforgeSource, bounds only builds the default rectangle area. The cache
     * directory is passed through to the worker unchanged.
     */
    fun cropPbf(
        input: Path,
        output: Path,
        bounds: GeoBounds,
        areas: List<GeoSelectionRegion> =
            listOf(GeoRectangleRegion(bounds)),
        cacheDirectory: Path = PlatformDirectories.conversionCacheDirectory(),
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): WorkerResult =
        runWorker(
            arguments = listOf(
                "crop",
                "--input", input.toString(),
                "--output", output.toString(),
                "--cache-dir", cacheDirectory.toString(),
                "--temp-dir", temporaryDirectory.toString(),
                "--areas", encodeAreas(areas),
            ),
            outputs = listOf(output),
            onLogLine = onLogLine,
            isCancelled = isCancelled,
        )

    fun combinePbf(
        inputs: List<Path>,
        output: Path,
        bounds: GeoBounds,
        areas: List<GeoSelectionRegion> =
            listOf(GeoRectangleRegion(bounds)),
        preCroppedInputs: Set<Path> = emptySet(),
        cacheDirectory: Path = PlatformDirectories.conversionCacheDirectory(),
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): WorkerResult {
        require(inputs.size >= 2) { "Zum Kombinieren werden mindestens zwei Quellen benötigt." }
        return runWorker(
            arguments = buildList {
                add("combine")
                inputs.forEach {
                    add("--input")
                    add(it.toString())
                }
                preCroppedInputs.forEach {
                    // Each pre-cropped path must also be one of the inputs. The check runs while
                    // the list is built, so a mismatch throws before runWorker starts anything.
                    // These flags always come after all --input flags.
                    require(it in inputs) { "Eine bereits zugeschnittene Quelle fehlt in den Eingaben." }
                    add("--pre-cropped-input")
                    add(it.toString())
                }
                addAll(listOf(
                    "--output", output.toString(),
                    "--cache-dir", cacheDirectory.toString(),
                    "--temp-dir", temporaryDirectory.toString(),
                    "--areas", encodeAreas(areas),
                ))
            },
            outputs = listOf(output),
            onLogLine = onLogLine,
            isCancelled = isCancelled,
        )
    }

    fun mapsforge(
        input: Path,
        mapOutput: Path?,
        poiOutput: Path?,
        bounds: GeoBounds,
        content: ContentSelection,
        mapFormatVersion: MapFormatVersion,
        poiSchemaVersion: PoiSchemaVersion,
        preferDiskProcessor: Boolean = false,
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        logDirectory: Path = PlatformDirectories.logDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): WorkerResult {
        // The processor is chosen from the input file's size. Files.size throws if the input is
        // missing, which happens before any log or process is created.
        val selectedProcessor = MapsforgeProcessorPolicy.select(
            Files.size(input),
            preferDiskProcessor,
        )
        // This is a local function so the retry can rebuild identical arguments with only the
        // processor changed. An absent output is passed as "-".
        fun arguments(processorType: MapsforgeProcessorType): List<String> = listOf(
            "mapsforge",
            "--input", input.toString(),
            "--temp-dir", temporaryDirectory.toString(),
            "--processor", processorType.cliValue,
            "--map-output", mapOutput?.toString() ?: "-",
            "--poi-output", poiOutput?.toString() ?: "-",
            "--map-format", mapFormatVersion.metadataVersion.toString(),
            "--poi-schema", poiSchemaVersion.metadataVersion.toString(),
            "--west", bounds.west.toString(),
            "--south", bounds.south.toString(),
            "--east", bounds.east.toString(),
            "--north", bounds.north.toString(),
            "--roads", content.roads.toString(),
            "--paths", content.pathsAndTrails.toString(),
            "--buildings", content.buildings.toString(),
            "--land-water", content.landAndWater.toString(),
            "--pois", content.pointsOfInterest.toString(),
            "--metadata", content.sourceMetadata.toString(),
        )
        // Only requested outputs are checked and cleaned up. If both are null, runWorker's
        // non-empty check fails.
        val outputs = listOfNotNull(mapOutput, poiOutput)
        return try {
            runWorker(arguments(selectedProcessor), outputs, logDirectory, onLogLine, isCancelled)
        } catch (exception: WorkerExecutionException) {
            // Only runs that request a map output are retried; POI-only failures are rethrown as
            // they are.
            if (mapOutput == null) throw exception
            // Retry once with another processor if the diagnostic log calls for it.
            val diagnostic = runCatching { Files.readString(exception.logPath) }.getOrDefault("")
            val fallbackProcessor = mapsforgeFallbackProcessor(
                selectedProcessor,
                diagnostic,
                !preferDiskProcessor,
            ) ?: throw exception
            // The retry can pass runWorker's existence check because the failed run's finally
            // block deleted its outputs. The retry writes a new log, and a second failure
            // propagates uncaught.
            runWorker(arguments(fallbackProcessor), outputs, logDirectory, onLogLine, isCancelled)
        }
    }

    /**
     * Areas are joined with ";". A rectangle is "r,west,south,east,north" and a circle is
     * "c,lat,lon,radius". For example, rectangle 5.5/47.0/15.0/55.0 plus circle 52.5/13.4/10.0
     * gives "r,5.5,47.0,15.0,55.0;c,52.5,13.4,10.0". Rectangles list longitude first; circles list
     * latitude first.
     */
    private fun encodeAreas(areas: List<GeoSelectionRegion>): String {
        require(areas.isNotEmpty()) {
            "Mindestens ein Auswahlbereich ist erforderlich."
        }
        return areas.joinToString(";") { area ->
            when (area) {
                is GeoRectangleRegion ->
                    "r,${area.bounds.west},${area.bounds.south},${area.bounds.east},${area.bounds.north}"
                is GeoCircleRegion ->
                    "c,${area.centerLatitude},${area.centerLongitude},${area.radiusKilometers}"
            }
        }
    }

    private fun runWorker(
        arguments: List<String>,
        outputs: List<Path>,
        logDirectory: Path = PlatformDirectories.logDirectory(),
        onLogLine: (String) -> Unit,
        isCancelled: () -> Boolean,
    ): WorkerResult {
        // Outputs must not exist beforehand, so the cleanup in finally only deletes paths that
        // were absent when this run began.
        require(outputs.isNotEmpty()) { "Der Worker benötigt mindestens eine Ausgabedatei." }
        outputs.forEach { output ->
            require(!Files.exists(output)) { "Die Zieldatei existiert bereits: $output" }
        }
        // When a packaged worker is found, it is run directly with the arguments; otherwise the
        // JVM-based development command is used.
        val packagedWorker = PackagedWorkerResolver.find()
        val command = packagedWorker
            ?.let { listOf(it.toString()) + arguments }
            ?: developmentWorkerCommand(arguments)
        // The log is created before launch so even a launch failure is recorded. CREATE_NEW fails
        // on a name clash, which the random suffix from createLogPath makes unlikely.
        val logPath = createLogPath(logDirectory)
        val logWriter = try {
            Files.newBufferedWriter(
                logPath,
                Charsets.UTF_8,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            )
        } catch (exception: Exception) {
            // The wrapped exception still carries logPath, although the file may not exist in this
            // case.
            throw WorkerExecutionException("Das Diagnoseprotokoll konnte nicht angelegt werden.", logPath, exception)
        }
        val process = try {
            val builder = ProcessBuilder(command)
                .redirectErrorStream(true)
            // The temporary directory comes from the job's own --temp-dir argument and is exported
            // under the Windows and Unix variable names.
            workerTemporaryDirectory(arguments)?.let { temporaryDirectory ->
                Files.createDirectories(temporaryDirectory)
                builder.environment()["TEMP"] = temporaryDirectory.toString()
                builder.environment()["TMP"] = temporaryDirectory.toString()
                builder.environment()["TMPDIR"] = temporaryDirectory.toString()
            }
            builder.start()
        } catch (exception: Exception) {
            // Launch details are written on a best-effort basis. Write errors are swallowed so the
            // original exception is the one reported, and the writer is closed in either case.
            runCatching {
                logWriter.appendLine("MTC-LAUNCH status=failed executable=${command.firstOrNull() ?: "-"}")
                logWriter.appendLine("MTC-LAUNCH exception=${exception::class.java.name} message=${exception.message ?: "-"}")
                logWriter.flush()
            }
            logWriter.close()
            // A message such as "No such file" becomes ": No such file"; a null or blank message
            // adds nothing.
            val details = exception.message?.takeIf { message -> message.isNotBlank() }?.let { ": $it" }.orEmpty()
            throw WorkerExecutionException("Der Worker konnte nicht gestartet werden$details. Details stehen im Protokoll.", logPath, exception)
        }
        // Only the last 200 lines are kept, for failure detection. The main thread reads this
        // deque only after logThread.join(), so the reader's writes are visible to it.
        val logTail = ArrayDeque<String>(200)
        // Each line is flushed to the log immediately so the file is current if the run is killed.
        // Callback exceptions are ignored so output keeps being drained. The writer closes when
        // the stream ends.
        val logThread = Thread({
            logWriter.use { writer ->
                process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.forEach { line ->
                        if (logTail.size == 200) logTail.removeFirst()
                        logTail.addLast(line)
                        writer.appendLine(line)
                        writer.flush()
                        runCatching { onLogLine(line) }
                    }
                }
            }
        }, "maptools-worker-log").apply { start() }
        // Descendant handles are collected on every poll and kept, so children seen earlier can
        // still be stopped after the worker itself has exited.
        val childProcesses = linkedSetOf<ProcessHandle>()
        var completed = false
        try {
            while (true) {
                // The loop ends only when the process has exited and the reader has finished, so
                // the tail is complete before the result is judged. Cancellation is checked about
                // every 200 ms.
                if (!process.isAlive && !logThread.isAlive) break
                captureChildProcesses(process, childProcesses)
                if (isCancelled()) {
                    stopProcessTree(childProcesses, process)
                    throw WorkerCancelledException()
                }
                if (process.isAlive) process.waitFor(200, TimeUnit.MILLISECONDS) else logThread.join(200)
            }
            val exitCode = process.waitFor()
            logThread.join()
            // The last line such as "MTC-WORKER status=failed message=Out of memory" yields "Out
            // of memory". Without "message=", substringAfter returns the whole line. Such a line
            // fails the run even when the exit code is 0.
            val reportedFailure = logTail.lastOrNull { line -> line.startsWith("MTC-WORKER status=failed") }
            if (exitCode != 0 || reportedFailure != null) {
                val message = reportedFailure
                    ?.substringAfter("message=", reportedFailure)
                    ?.takeIf(String::isNotBlank)
                    ?: "Unbekannter Workerfehler"
                throw WorkerExecutionException("Konvertierung fehlgeschlagen: $message\nDetails: ${logPath.fileName}", logPath)
            }
            // Every output must have a positive size. One empty output throws with completed still
            // false, so finally deletes all outputs, including valid ones.
            val resultFiles = outputs.associateWith { output ->
                val outputBytes = outputBytes(output)
                if (outputBytes <= 0L) {
                    throw WorkerExecutionException("Der Worker hat keine gültige Ausgabe erzeugt: $output", logPath)
                }
                outputBytes
            }
            completed = true
            return WorkerResult(resultFiles, logPath)
        } catch (exception: InterruptedException) {
            stopProcessTree(childProcesses, process)
            Thread.currentThread().interrupt()
            throw WorkerCancelledException(exception)
        } finally {
            // This stops the tree on every unsuccessful path, including exceptions thrown by
            // callbacks or output checks.
            if (!completed) stopProcessTree(childProcesses, process)
            // A pending interrupt is held back during cleanup and restored afterwards.
            val interrupted = Thread.interrupted()
            // The wait is bounded so a reader that never ends cannot block cleanup.
            logThread.join(2_000)
            outputs.forEach { output ->
                output.resolveSibling("${output.fileName}.partial").deleteOutput()
                if (!completed) output.deleteOutput()
            }
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * A directory's size is the sum of its regular files at any depth, so files of 10 and 20 bytes
     * give 30. An empty directory, a missing path or anything else gives 0, which runWorker treats
     * as invalid.
     */
    private fun outputBytes(output: Path): Long =
        when {
            Files.isRegularFile(output) -> Files.size(output)
            Files.isDirectory(output) ->
                Files.walk(output).use { paths ->
                    paths.filter(Files::isRegularFile).mapToLong(Files::size).sum()
                }
            else -> 0L
        }

    /**
     * The reverse-sorted walk deletes "d/a/f" before "d/a" and "d/a" before "d", so each directory
     * is empty when its turn comes.
     */
    private fun Path.deleteOutput() {
        if (!Files.exists(this)) return
        if (Files.isDirectory(this)) {
            Files.walk(this).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        } else {
            Files.deleteIfExists(this)
        }
    }

    /**
     * This starts the running JVM's own java executable with the same class path and a 4 GB heap
     * limit, calling the worker's main class.
     */
    private fun developmentWorkerCommand(arguments: List<String>): List<String> {
        val javaHome = System.getProperty("java.home")
        val operatingSystem = System.getProperty("os.name")
        val executableName = if (operatingSystem.startsWith("Windows", ignoreCase = true)) "java.exe" else "java"
        val javaExecutable = Path.of(javaHome, "bin", executableName)
        return listOf(
            javaExecutable.toString(),
            "-Xmx4g",
            "--enable-native-access=ALL-UNNAMED",
            "-cp",
            System.getProperty("java.class.path"),
            "de.valvilor.maptools.converter.worker.WorkerMainKt",
        ) + arguments
    }

    /**
     * The name combines a timestamp to the second with the first 8 characters of a random UUID, so
     * two runs in the same second still get different files.
     */
    private fun createLogPath(directory: Path): Path {
        Files.createDirectories(directory)
        val timestamp = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val sessionIdentifier = UUID.randomUUID().toString().take(8)
        return directory.resolve("export-$timestamp-$sessionIdentifier.log")
    }

    /**
     * For ["crop", "--temp-dir", "work"] the index is 1, which gives the absolute, normalized
     * "work". Without the flag, indexOf returns -1 and getOrNull(0) would return the subcommand,
     * so takeIf rejects it. A trailing flag with no value gives null.
     */
    private fun workerTemporaryDirectory(arguments: List<String>): Path? {
        val index = arguments.indexOf("--temp-dir")
        val value = arguments.getOrNull(index + 1)
        return value?.takeIf { index >= 0 }?.let { Path.of(it).toAbsolutePath().normalize() }
    }

    /**
     * Errors while listing descendants are ignored so this capture never breaks the polling loop
     * or the cleanup.
     */
    private fun captureChildProcesses(process: Process, childProcesses: LinkedHashSet<ProcessHandle>) {
        runCatching { process.toHandle().descendants().forEach(childProcesses::add) }
    }

    /**
     * Children are recaptured, then killed newest-first in reverse discovery order, before the
     * worker itself. A failure to kill one child does not stop the rest.
     */
    private fun stopProcessTree(childProcesses: LinkedHashSet<ProcessHandle>, process: Process) {
        captureChildProcesses(process, childProcesses)
        childProcesses.toList().asReversed().forEach { childProcess ->
            if (childProcess.isAlive) runCatching { childProcess.destroyForcibly() }
        }
        if (process.isAlive) process.destroyForcibly()
    }
}
