/*
 * Runs each map conversion job as a separate worker process and waits for it to finish. Each
 * public entry point turns its parameters into a subcommand and flags, writes any selection areas
 * to a temporary file, and passes the result to runWorker. runWorker holds a memory lease while
 * runAllocatedWorker starts the process, streams its output into a new log file, and polls for
 * completion or cancellation. On failure or cancellation, the process tree is killed and the
 * outputs are deleted. mapsforge may retry once with a different processor after a failed first
 * run.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.MapsforgeProcessorPolicy
import de.valvilor.maptools.converter.core.MapsforgeProcessorType
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import de.valvilor.maptools.converter.core.SelectionRegionTextCodec

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.Comparator
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

object WorkerLauncher {
    fun rasterImage(
        inputs: List<Path>,
        output: Path,
        areas: List<GeoSelectionRegion>,
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        logDirectory: Path = PlatformDirectories.logDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): WorkerResult {
        // The check runs before buildList, so an empty input list fails before any selection file
        // is written.
        require(inputs.isNotEmpty()) { "Mindestens eine Bildrasterquelle ist erforderlich." }
        // Each input gets its own "--input" flag, so three sources become three flag/value pairs,
        // in list order.
        val arguments = buildList {
            add("raster-image")
            inputs.forEach { input ->
                add("--input")
                add(input.toString())
            }
            add("--output")
            add(output.toString())
            add("--temp-dir")
            add(temporaryDirectory.toString())
            addAll(areaArguments(areas, temporaryDirectory))
        }
        // The output list always has one entry here, so runAllocatedWorker's non-empty check
        // passes.
        return runWorker(arguments, listOf(output), logDirectory, onLogLine, isCancelled)
    }

    fun elevation(
        inputs: List<Path>,
        output: Path,
        outputFormat: ElevationOutputFormat,
        areas: List<GeoSelectionRegion>,
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        logDirectory: Path = PlatformDirectories.logDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): WorkerResult {
        require(inputs.isNotEmpty()) { "Mindestens eine Höhendatenquelle ist erforderlich." }
        val arguments = buildList {
            add("elevation")
            inputs.forEach { input ->
                add("--input")
                add(input.toString())
            }
            add("--output")
            add(output.toString())
            add("--format")
            // The enum constant's name is passed unchanged, so the worker must accept these exact
            // names.
            add(outputFormat.name)
            add("--temp-dir")
            add(temporaryDirectory.toString())
            addAll(areaArguments(areas, temporaryDirectory))
        }
        return runWorker(arguments, listOf(output), logDirectory, onLogLine, isCancelled)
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
        isCancelled: () -> Boolean = { false }
    ): WorkerResult {
        val arguments = buildList {
            add("poi-convert")
            add("--input")
            add(input.toString())
            add("--output")
            add(output.toString())
            add("--source-schema")
            // Schemas go to the worker as the number from metadataVersion, not as the enum name.
            add(sourceSchema.metadataVersion.toString())
            add("--target-schema")
            add(targetSchema.metadataVersion.toString())
            add("--temp-dir")
            add(temporaryDirectory.toString())
            // With null areas, no selection file is written and "--areas-file" is left out, so the
            // worker gets no area restriction from this call.
            if (areas != null) addAll(areaArguments(areas, temporaryDirectory))
        }
        return runWorker(arguments, listOf(output), logDirectory, onLogLine, isCancelled)
    }

    fun mergePoi(
        sources: List<Pair<Path, PoiSchemaVersion>>,
        output: Path,
        targetSchema: PoiSchemaVersion,
        areas: List<GeoSelectionRegion>,
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        logDirectory: Path = PlatformDirectories.logDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): WorkerResult {
        require(sources.isNotEmpty()) { "Mindestens eine POI-Quelle ist erforderlich." }
        val arguments = buildList {
            add("poi-merge")
            // Each input is followed by its own source schema, so the worker can pair every
            // "--input" with the "--source-schema" that comes after it.
            sources.forEach { (input, schema) ->
                add("--input")
                add(input.toString())
                add("--source-schema")
                add(schema.metadataVersion.toString())
            }
            add("--output")
            add(output.toString())
            add("--target-schema")
            add(targetSchema.metadataVersion.toString())
            add("--temp-dir")
            add(temporaryDirectory.toString())
            addAll(areaArguments(areas, temporaryDirectory))
        }
        return runWorker(arguments, listOf(output), logDirectory, onLogLine, isCancelled)
    }

    fun materializeMapsforgeSource(
        input: Path,
        output: Path,
        bounds: GeoBounds,
        namespace: Int,
        areas: List<GeoSelectionRegion> = listOf(GeoRectangleRegion(bounds)),
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): WorkerResult {
        val arguments = buildList {
            add("mapsforge-source")
            add("--input")
            add(input.toString())
            add("--output")
            add(output.toString())
            add("--temp-dir")
            add(temporaryDirectory.toString())
            add("--namespace")
            add(namespace.toString())
            addAll(areaArguments(areas, temporaryDirectory))
        }
        // This call passes no logDirectory, so runWorker's default log directory is used.
        return runWorker(arguments, listOf(output), onLogLine = onLogLine, isCancelled = isCancelled)
    }

    fun cropPbf(
        input: Path,
        output: Path,
        bounds: GeoBounds,
        areas: List<GeoSelectionRegion> = listOf(GeoRectangleRegion(bounds)),
        cacheDirectory: Path = PlatformDirectories.conversionCacheDirectory(),
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): WorkerResult {
        val arguments = buildList {
            add("crop")
            add("--input")
            add(input.toString())
            add("--output")
            add(output.toString())
            // Unlike the other jobs, cropping also gets a cache directory next to the temporary
            // directory.
            add("--cache-dir")
            add(cacheDirectory.toString())
            add("--temp-dir")
            add(temporaryDirectory.toString())
            addAll(areaArguments(areas, temporaryDirectory))
        }
        return runWorker(arguments, listOf(output), onLogLine = onLogLine, isCancelled = isCancelled)
    }

    fun combinePbf(
        inputs: List<Path>,
        output: Path,
        bounds: GeoBounds,
        areas: List<GeoSelectionRegion> = listOf(GeoRectangleRegion(bounds)),
        preCroppedInputs: Set<Path> = emptySet(),
        cacheDirectory: Path = PlatformDirectories.conversionCacheDirectory(),
        temporaryDirectory: Path = PlatformDirectories.sessionTemporaryDirectory(),
        onLogLine: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): WorkerResult {
        // A single input is rejected, since combining needs at least two sources.
        require(inputs.size >= 2) { "Zum Kombinieren werden mindestens zwei Quellen benötigt." }
        val arguments = buildList {
            add("combine")
            inputs.forEach { input ->
                add("--input")
                add(input.toString())
            }
            // Every pre-cropped path must also be one of the inputs. This require runs while the
            // list is being built, before areaArguments, so a bad set throws
            // IllegalArgumentException without writing a selection file.
            preCroppedInputs.forEach { input ->
                require(input in inputs) { "Eine bereits zugeschnittene Quelle fehlt in den Eingaben." }
                add("--pre-cropped-input")
                add(input.toString())
            }
            add("--output")
            add(output.toString())
            add("--cache-dir")
            add(cacheDirectory.toString())
            add("--temp-dir")
            add(temporaryDirectory.toString())
            addAll(areaArguments(areas, temporaryDirectory))
        }
        return runWorker(arguments, listOf(output), onLogLine = onLogLine, isCancelled = isCancelled)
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
        isCancelled: () -> Boolean = { false }
    ): WorkerResult {
        // Files.size throws if the input does not exist, so a missing source fails here, before
        // any worker, lease or log is created.
        val inputBytes = Files.size(input)
        val primaryProcessor = MapsforgeProcessorPolicy.select(inputBytes, preferDiskProcessor)
        val allowRamFallback = MapsforgeProcessorPolicy.allowsRamFallback(inputBytes)
        // Null outputs are dropped, so a POI-only run checks just the POI file and a map-only run
        // checks just the map file.
        val outputs = listOfNotNull(mapOutput, poiOutput)
        try {
            // The outputs of a failed first run have already been deleted in runAllocatedWorker's
            // finally block. Without that, the retry's check that no target file exists would
            // fail.
            return runWorker(
                mapsforgeArguments(
                    input = input,
                    temporaryDirectory = temporaryDirectory,
                    mapOutput = mapOutput,
                    poiOutput = poiOutput,
                    mapFormatVersion = mapFormatVersion,
                    poiSchemaVersion = poiSchemaVersion,
                    bounds = bounds,
                    content = content,
                    processorType = primaryProcessor
                ),
                outputs,
                logDirectory,
                onLogLine,
                isCancelled
            )
        } catch (exception: WorkerExecutionException) {
            // A failed map run may be retried once with a different processor, chosen from the failure log.
            val failureLog = runCatching { Files.readString(exception.logPath) }.getOrDefault("")
            // Only runs that write a map can fall back; a POI-only failure always rethrows the
            // original exception.
            val fallbackProcessor = if (mapOutput != null) {
                mapsforgeFallbackProcessor(primaryProcessor, failureLog, allowRamFallback)
            } else {
                null
            }
            if (fallbackProcessor == null) {
                // When the HD processor failed and the RAM fallback is not allowed for this input
                // size, a "fallback-skipped" note is logged for the specific Add-stage read
                // failure before the original exception is rethrown.
                if (mapOutput != null && primaryProcessor == MapsforgeProcessorType.HD && !allowRamFallback) {
                    if (failureLog.contains("Cannot begin reading in Add stage")) {
                        reportMapsforgeFallback(
                            logPath = exception.logPath,
                            message = "MTC-LAUNCH phase=mapsforge status=fallback-skipped " +
                                "from=hd to=ram reason=input-exceeds-limit inputBytes=$inputBytes " +
                                "ramFallbackLimit=268435456",
                            onLogLine = onLogLine
                        )
                    }
                }
                throw exception
            }
            // The fallback is written to the first run's log before the retry, which creates its
            // own new log file.
            reportMapsforgeFallback(
                logPath = exception.logPath,
                message = "MTC-LAUNCH phase=mapsforge status=fallback from=${primaryProcessor.cliValue} " +
                    "to=${fallbackProcessor.cliValue} reason=${mapsforgeFallbackReason(primaryProcessor)} " +
                    "inputBytes=$inputBytes ramFallbackLimit=268435456",
                onLogLine = onLogLine
            )
            // The retry is not wrapped in a try, so a second failure reaches the caller as is,
            // with at most one fallback per call.
            return runWorker(
                mapsforgeArguments(
                    input = input,
                    temporaryDirectory = temporaryDirectory,
                    mapOutput = mapOutput,
                    poiOutput = poiOutput,
                    mapFormatVersion = mapFormatVersion,
                    poiSchemaVersion = poiSchemaVersion,
                    bounds = bounds,
                    content = content,
                    processorType = fallbackProcessor
                ),
                outputs,
                logDirectory,
                onLogLine,
                isCancelled
            )
        }
    }

    /**
     * Serialises the areas with SelectionRegionTextCodec into a new file in the temporary
     * directory, and returns the flag pair that points the worker at it.
     */
    private fun areaArguments(
        areas: List<GeoSelectionRegion>,
        temporaryDirectory: Path
    ): List<String> {
        Files.createDirectories(temporaryDirectory)
        // The random UUID gives every call its own file name. CREATE_NEW below throws instead of
        // overwriting if that name already exists.
        val selectionFile = temporaryDirectory.resolve(".selection-${UUID.randomUUID()}.txt")
        Files.writeString(
            selectionFile,
            SelectionRegionTextCodec.encode(areas),
            Charsets.UTF_8,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE
        )
        return listOf("--areas-file", selectionFile.toString())
    }

    /**
     * Acquires a memory lease from WorkerResourceCoordinator and passes the lease's profile to the
     * worker launch. The finally block closes the lease on success, failure and cancellation
     * alike.
     */
    private fun runWorker(
        arguments: List<String>,
        outputs: List<Path>,
        logDirectory: Path = PlatformDirectories.logDirectory(),
        onLogLine: (String) -> Unit,
        isCancelled: () -> Boolean
    ): WorkerResult {
        val memoryLease = WorkerResourceCoordinator.acquire()
        return try {
            runAllocatedWorker(
                arguments = arguments,
                outputs = outputs,
                logDirectory = logDirectory,
                onLogLine = onLogLine,
                isCancelled = isCancelled,
                memoryProfile = memoryLease.profile
            )
        } finally {
            memoryLease.close()
        }
    }

    /**
     * Starts the worker with a heap sized from memoryProfile, copies its output into a log file
     * and to onLogLine, and polls until it exits or is cancelled. It returns the size of each
     * output, or throws WorkerExecutionException or WorkerCancelledException.
     */
    private fun runAllocatedWorker(
        arguments: List<String>,
        outputs: List<Path>,
        logDirectory: Path,
        onLogLine: (String) -> Unit,
        isCancelled: () -> Boolean,
        memoryProfile: WorkerMemoryProfile
    ): WorkerResult {
        require(outputs.isNotEmpty()) { "Der Worker benötigt mindestens eine Ausgabedatei." }
        // Existing targets are rejected up front. This matters because a failed run deletes its
        // outputs, which would otherwise destroy a file that was there before the call.
        outputs.forEach { output ->
            require(!Files.exists(output)) { "Die Zieldatei existiert bereits: $output" }
        }

        // A packaged worker executable is used when one is found. Otherwise the worker main class
        // is run on this JVM's own classpath.
        val worker = PackagedWorkerResolver.find()
        val command = if (worker != null) {
            listOf(worker.toString()) + arguments
        } else {
            developmentWorkerCommand(arguments)
        }

        val logPath = createLogPath(logDirectory)
        // The log is opened with CREATE_NEW, so a name clash throws. That error is wrapped with
        // the intended log path, even though no log was written.
        val logWriter = try {
            Files.newBufferedWriter(logPath, Charsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        } catch (exception: Exception) {
            throw WorkerExecutionException(
                "Das Diagnoseprotokoll konnte nicht angelegt werden.",
                logPath,
                exception
            )
        }
        val process = try {
            // Standard error is merged into standard output, so one reader thread sees all worker
            // lines in order.
            ProcessBuilder(command)
                .redirectErrorStream(true)
                .apply {
                    // The heap limit is given in whole MiB, using integer division: 3221225472
                    // bytes becomes -Xmx3072m, and any remainder below 1 MiB is dropped.
                    val maximumHeapMiB = memoryProfile.maximumHeapBytes / (1024L * 1024L)
                    environment()["JAVA_TOOL_OPTIONS"] =
                        "-Xmx${maximumHeapMiB}m -XX:+ExitOnOutOfMemoryError " +
                            "-Dmaptools.worker.allocatedHeapBytes=${memoryProfile.maximumHeapBytes} " +
                            "-Dmaptools.worker.totalMemoryBytes=${memoryProfile.totalMemoryBytes} " +
                            "-Dmaptools.worker.freeMemoryBytes=${memoryProfile.freeMemoryBytes}"
                    // The temporary directory is read back from the "--temp-dir" argument. TEMP,
                    // TMP and TMPDIR point there, so temporary files from the worker and its
                    // children go to the same place on Windows and Unix.
                    workerTemporaryDirectory(arguments)?.let { temporaryDirectory ->
                        Files.createDirectories(temporaryDirectory)
                        environment()["TEMP"] = temporaryDirectory.toString()
                        environment()["TMP"] = temporaryDirectory.toString()
                        environment()["TMPDIR"] = temporaryDirectory.toString()
                    }
                }
                .start()
        } catch (exception: Exception) {
            // If the process cannot start, the executable and exception are written to the log
            // first. Errors while writing are ignored, so the launch exception is still the one
            // thrown.
            runCatching {
                logWriter.appendLine("MTC-LAUNCH status=failed executable=${command.firstOrNull() ?: "-"}")
                logWriter.appendLine("MTC-LAUNCH exception=${exception::class.java.name} message=${exception.message ?: "-"}")
                logWriter.flush()
            }
            logWriter.close()
            throw WorkerExecutionException(
                "Der Worker konnte nicht gestartet werden" +
                    exception.message?.takeIf(String::isNotBlank)?.let { ": $it" }.orEmpty() +
                    ". Details stehen im Protokoll.",
                logPath,
                exception
            )
        }
        // Keeps only the newest 200 lines. Failures are found in this tail, not by reading back
        // the log file.
        val logTail = ArrayDeque<String>(200)
        val logThread = Thread(
            {
                logWriter.use { writer ->
                    process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines.forEach { line ->
                            if (logTail.size == 200) logTail.removeFirst()
                            logTail.addLast(line)
                            writer.appendLine(line)
                            // Flushing each line keeps the log on disk current, even if the worker
                            // is killed or the app stops mid-run.
                            writer.flush()
                            // Exceptions from the caller's callback are swallowed, so a faulty
                            // listener cannot stop the log copy or block the worker's output pipe.
                            runCatching { onLogLine(line) }
                        }
                    }
                }
            },
            "maptools-worker-log"
        ).also(Thread::start)
        val childProcesses = LinkedHashSet<ProcessHandle>()
        var completed = false
        var interrupted = false
        try {
            while (true) {
                // Finishing needs both the process and the log thread to be done, so all output
                // has been read before the tail is checked.
                if (!process.isAlive && !logThread.isAlive) {
                    val exitCode = process.waitFor()
                    logThread.join()
                    // A worker can report failure in its output while still exiting with code 0.
                    // Either signal counts as failure.
                    val reportedFailure = logTail.lastOrNull { line ->
                        line.startsWith("MTC-WORKER status=failed")
                    }
                    if (exitCode != 0 || reportedFailure != null) {
                        // The summary is the text after "message=". For "MTC-WORKER status=failed
                        // message=Disk full" this gives "Disk full". Without the delimiter the
                        // whole line is used, and a blank result falls back to the generic text.
                        val summary = reportedFailure
                            ?.substringAfter("message=", missingDelimiterValue = reportedFailure)
                            ?.takeIf(String::isNotBlank)
                            ?: "Unbekannter Workerfehler"
                        throw WorkerExecutionException(
                            "Konvertierung fehlgeschlagen: $summary\nDetails: ${logPath.fileName}",
                            logPath
                        )
                    }
                    // Each output must be present and non-empty. The exception thrown here leaves
                    // completed false, so the finally block deletes every output.
                    val resultFiles = outputs.associateWith { output ->
                        val bytes = outputBytes(output)
                        if (bytes <= 0L) {
                            throw WorkerExecutionException(
                                "Der Worker hat keine gültige Ausgabe erzeugt: $output",
                                logPath
                            )
                        }
                        bytes
                    }
                    // Setting this flag is the only thing that keeps the outputs from deletion in
                    // finally.
                    completed = true
                    return WorkerResult(outputs = resultFiles, logPath = logPath)
                }
                // Child processes are recorded while the worker is alive, so they can still be
                // killed by handle if the worker exits first and they lose their link to it.
                captureChildProcesses(process, childProcesses)
                if (isCancelled()) {
                    stopProcessTree(childProcesses, process)
                    throw WorkerCancelledException()
                }
                if (process.isAlive) {
                    // Waiting up to 200 ms sets the polling rate, which is also how quickly a
                    // cancellation request is noticed.
                    process.waitFor(200, TimeUnit.MILLISECONDS)
                } else {
                    // After the process exits, the loop waits for the log thread to drain the
                    // remaining output.
                    logThread.join(200)
                }
            }
        } catch (exception: InterruptedException) {
            stopProcessTree(childProcesses, process)
            // The flag makes the finally block restore the thread's interrupt status after
            // cleanup.
            interrupted = true
            throw WorkerCancelledException(exception)
        } finally {
            // Covers every exit without success, including the exit-code, empty-output and
            // log-creation-after-start failures, so no worker process is left running.
            if (!completed) stopProcessTree(childProcesses, process)
            // The join is limited to 2 seconds, so a reader still blocked on a killed process's
            // pipe cannot hang cleanup.
            logThread.join(2_000)
            outputs.forEach { output ->
                output.resolveSibling("${output.fileName}.partial").deleteOutput()
                if (!completed) output.deleteOutput()
            }
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * A missing path counts as 0 bytes, which the caller treats as an invalid output. A directory
     * counts as the sum of its regular files' sizes.
     */
    private fun outputBytes(output: Path): Long = when {
        Files.isRegularFile(output) -> Files.size(output)
        Files.isDirectory(output) -> Files.walk(output).use { paths ->
            paths.filter { Files.isRegularFile(it) }.mapToLong { Files.size(it) }.sum()
        }
        else -> 0L
    }

    /**
     * Missing paths are ignored, so deleting outputs that were never created does nothing.
     */
    private fun Path.deleteOutput() {
        if (!Files.exists(this)) return
        if (Files.isDirectory(this)) {
            // Sorting in reverse puts each path after its parent's entries are gone: children come
            // before their directory, so every directory is empty when it is deleted.
            Files.walk(this).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
        } else {
            Files.deleteIfExists(this)
        }
    }

    private fun developmentWorkerCommand(arguments: List<String>): List<String> {
        val javaHome = System.getProperty("java.home")
        // The java launcher comes from the running JVM's home. A case-insensitive "Windows" prefix
        // in os.name selects "java.exe".
        val javaExecutable = Path.of(javaHome, "bin", if (System.getProperty("os.name").startsWith("Windows", true)) "java.exe" else "java")
        return listOf(
            javaExecutable.toString(),
            "--enable-native-access=ALL-UNNAMED",
            "-cp",
            System.getProperty("java.class.path"),
            "de.valvilor.maptools.converter.worker.WorkerMainKt"
        ) + arguments
    }

    /**
     * File names combine a second-resolution timestamp with the first 8 characters of a random
     * UUID, so two launches in the same second still get different logs.
     */
    private fun createLogPath(directory: Path): Path {
        Files.createDirectories(directory)
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        return directory.resolve("export-$timestamp-${UUID.randomUUID().toString().take(8)}.log")
    }

    /**
     * Returns the value after "--temp-dir" as an absolute, normalised path. If the flag is
     * missing, the index is -1, so getOrNull(0) returns the subcommand, and takeIf turns that into
     * null.
     */
    private fun workerTemporaryDirectory(arguments: List<String>): Path? {
        val temporaryDirectoryIndex = arguments.indexOf("--temp-dir")
        return arguments
            .getOrNull(temporaryDirectoryIndex + 1)
            ?.takeIf { temporaryDirectoryIndex >= 0 }
            ?.let { Path.of(it).toAbsolutePath().normalize() }
    }

    /**
     * Builds the mapsforge argument list with explicit bounds and content flags, and no areas
     * file. An absent map or POI output is passed as "-".
     */
    private fun mapsforgeArguments(
        input: Path,
        temporaryDirectory: Path,
        mapOutput: Path?,
        poiOutput: Path?,
        mapFormatVersion: MapFormatVersion,
        poiSchemaVersion: PoiSchemaVersion,
        bounds: GeoBounds,
        content: ContentSelection,
        processorType: MapsforgeProcessorType
    ): List<String> = listOf(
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
        "--metadata", content.sourceMetadata.toString()
    )

    /**
     * Adds every current descendant of the worker to the set. Failures such as unsupported process
     * handles are swallowed, so polling goes on.
     */
    private fun captureChildProcesses(
        process: Process,
        childProcesses: LinkedHashSet<ProcessHandle>
    ) {
        runCatching {
            process.toHandle().descendants().forEach { childProcesses.add(it) }
        }
    }

    /**
     * Collects the descendants once more, then kills them forcibly in the reverse of their
     * discovery order, and the worker last.
     */
    private fun stopProcessTree(
        childProcesses: LinkedHashSet<ProcessHandle>,
        process: Process
    ) {
        captureChildProcesses(process, childProcesses)

        // toList copies the set before iterating in reverse. Each kill is wrapped, so one child
        // that cannot be stopped does not keep the rest or the worker running.
        childProcesses.toList().asReversed().forEach { child ->
            if (child.isAlive) runCatching { child.destroyForcibly() }
        }
        if (process.isAlive) process.destroyForcibly()
    }
}
