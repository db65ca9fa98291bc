/*
 * Builds a ZIP package from converted files in a sibling ".partial" file, checks it by reopening
 * and rehashing it, and only then moves it atomically onto the target. create validates the policy
 * and inputs, streams each source into its own entry while hashing it with SHA-256, and writes the
 * JSON manifest as the last entry. It then passes the partial file to verifyArchive, which
 * compares entry names, sizes, hashes and the exact manifest bytes against a manifest rebuilt from
 * the same data. Progress counts each source byte twice, once while writing and once while
 * verifying. Cancellation is polled before each entry and each buffer read.
 */
package de.valvilor.maptools.converter.desktop

import java.io.BufferedOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.inputStream

/**
 * Erzeugt atomar eine geprüfte ZIP-Paketdatei aus konvertierten Dateien.
 */
object MapToolsPackageWriter {
    /**
     * One size serves both the BufferedOutputStream and the read buffers in create and
     * verifyArchive: 128 KiB.
     */
    private const val COPY_BUFFER_BYTES = 128 * 1024
    /**
     * Unforced progress callbacks are throttled to one per 8 MiB; with full 128 KiB reads that is
     * one callback per 64 reads.
     */
    private const val PROGRESS_INTERVAL_BYTES = 8L * 1024L * 1024L
    /**
     * The first character must be a lowercase letter or digit, followed by up to 63 of these or
     * '.', '_' and '-', so IDs are 1 to 64 characters long.
     */
    private val DATASET_ID = Regex("^[a-z0-9][a-z0-9._-]{0,63}$")

    /**
     * Erstellt eine neue ZIP-Paketdatei und verschiebt sie erst nach vollständiger Prüfung an das Ziel.
     *
     * //pre isCancelled signalisiert einen kooperativen Abbruch; onProgress empfängt monotone Gesamtbytes.
     * //post Das Zielpaket existiert nur bei vollständigem und SHA-256-validiertem Inhalt.
     * //exc Bei Fehlern werden Streams geschlossen und die temporäre Datei gelöscht.
     */
    fun create(
        request: MapToolsPackageRequest,
        policy: MapToolsPackagePolicy = MapToolsPackagePolicy(),
        isCancelled: () -> Boolean = { false },
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): MapToolsPackageResult {
        // The policy is checked before any path is touched.
        validatePolicy(policy)
        // The normalized absolute form lets validateInputs compare sources against the target and
        // its partial file even when they are spelled differently.
        val target = request.target.toAbsolutePath().normalize()
        require(target.fileName.toString().endsWith(".zip", ignoreCase = true)) {
            "MapTools-Pakete benötigen die Dateiendung .zip."
        }
        // An existing target is rejected rather than overwritten.
        require(!Files.exists(target)) {
            "Das MapTools-Paket existiert bereits: $target"
        }

        val inputs = validateInputs(request, target, policy)
        val totalSourceBytes = inputs.fold(0L) { total, input -> total + input.sizeBytes }
        // Each byte is counted once when written and once when verified, so 100 MB of sources give
        // a total of 200 MB; multiplyExact throws ArithmeticException on overflow.
        val totalWorkBytes = Math.multiplyExact(totalSourceBytes, 2L)
        // For "map.zip" this gives "map.zip.partial" in the same directory, so the final move
        // stays within one directory.
        val partial = target.resolveSibling("${target.fileName}.partial")
        require(partial != target) { "Ungültiger temporärer Paketpfad." }
        // requireNotNull throws if the target has no parent; otherwise missing parent directories
        // are created.
        target.parent.let { parent -> requireNotNull(parent) }.createDirectories()
        // A partial file left by an earlier run is removed, since the CREATE_NEW open below would
        // fail on it.
        partial.deleteIfExists()

        var progressBytes = 0L
        // Long.MIN_VALUE means nothing has been reported yet, so the first report call always goes
        // through.
        var lastReportedBytes = Long.MIN_VALUE
        // Reports only when forced, on the first call, or once progress has moved at least
        // PROGRESS_INTERVAL_BYTES past the last reported value.
        fun report(force: Boolean = false) {
            if (
                !force &&
                lastReportedBytes != Long.MIN_VALUE &&
                progressBytes - lastReportedBytes < PROGRESS_INTERVAL_BYTES
            ) return
            lastReportedBytes = progressBytes
            onProgress(progressBytes, totalWorkBytes)
        }

        try {
            // Pairs each dataset, in request order, with placeholder descriptors that have an
            // empty hash; each placeholder is replaced once its entry has been written and hashed.
            val packagedDatasets = request.datasets.map { dataset ->
                dataset to inputs
                    .filter { it.datasetId == dataset.id }
                    .map { MapToolsPackageFile(it.archivePath, it.sizeBytes, "") }
                    .toMutableList()
            }

            // CREATE_NEW makes the open fail if a file appeared at the partial path after it was
            // deleted above.
            ZipOutputStream(
                BufferedOutputStream(
                    Files.newOutputStream(
                        partial,
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE,
                    ),
                    COPY_BUFFER_BYTES,
                ),
                StandardCharsets.UTF_8,
            ).use { zip ->
                inputs.forEach { input ->
                    checkCancelled(isCancelled)
                    val entry = ZipEntry(input.archivePath).apply {
                        // Entry timestamps come from request.createdAt, not from the source files'
                        // modification times.
                        time = request.createdAt.toEpochMilli()
                    }
                    zip.putNextEntry(entry)
                    // A fresh digest per entry hashes the uncompressed source bytes, which
                    // verifyArchive derives again from the decompressed entry.
                    val digest = MessageDigest.getInstance("SHA-256")
                    var copied = 0L
                    input.source.inputStream().buffered(COPY_BUFFER_BYTES).use { source ->
                        val buffer = ByteArray(COPY_BUFFER_BYTES)
                        while (true) {
                            checkCancelled(isCancelled)
                            val read = source.read(buffer)
                            if (read < 0) break
                            // Each chunk is checked against the size measured during validation,
                            // so a file that grows while being read fails before its surplus is
                            // written.
                            copied = Math.addExact(copied, read.toLong())
                            require(copied <= input.sizeBytes) {
                                "Die Datei '${input.archivePath}' wurde während der Paketierung größer."
                            }
                            digest.update(buffer, 0, read)
                            zip.write(buffer, 0, read)
                            progressBytes = Math.addExact(progressBytes, read.toLong())
                            report()
                        }
                    }
                    // The entry is closed before the length check; a shrunken file then throws,
                    // which closes the stream through use, and finally deletes the partial file.
                    zip.closeEntry()
                    require(copied == input.sizeBytes) {
                        "Die Dateigröße von '${input.archivePath}' hat sich verändert."
                    }
                    val descriptor = MapToolsPackageFile(
                        path = input.archivePath,
                        sizeBytes = copied,
                        sha256 = digest.digest().toHex(),
                    )
                    // Finds the dataset whose id matches the input and overwrites the placeholder
                    // with the same archive path; the placeholders were built from these same
                    // inputs, so the path is present.
                    packagedDatasets
                        .single { it.first.id == input.datasetId }
                        .second[packagedDatasets.single { it.first.id == input.datasetId }
                            .second.indexOfFirst { it.path == input.archivePath }] = descriptor
                }

                // The manifest is built only after every descriptor has its real hash and is
                // written after all payload entries.
                val manifest = manifest(
                    request = request,
                    datasets = packagedDatasets,
                )
                val manifestBytes = manifest.toJson().toByteArray(StandardCharsets.UTF_8)
                require(manifestBytes.size <= policy.maximumManifestBytes) {
                    "Das Paketmanifest ist zu groß."
                }
                val manifestEntry = ZipEntry("maptools-package.json").apply {
                    time = request.createdAt.toEpochMilli()
                }
                zip.putNextEntry(manifestEntry)
                zip.write(manifestBytes)
                zip.closeEntry()
            }
            // The forced report marks the end of writing, where progress equals totalSourceBytes,
            // half of the total.
            report(force = true)

            // The manifest is built again from the same data because the earlier value belongs to
            // the use block; verifyArchive compares its JSON byte for byte with the stored entry,
            // so both calls must serialize identically.
            val manifest = manifest(request, packagedDatasets)
            verifyArchive(
                archive = partial,
                expected = manifest,
                policy = policy,
                isCancelled = isCancelled,
                onVerifiedBytes = { verified ->
                    progressBytes = Math.addExact(totalSourceBytes, verified)
                    report()
                },
            )
            checkCancelled(isCancelled)
            report(force = true)
            // Reached only after full verification and a last cancellation check. If the file
            // system cannot move atomically, Files.move throws and finally deletes the partial
            // file.
            Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE)
            return MapToolsPackageResult(target, Files.size(target), manifest)
        } finally {
            // After a successful move the partial file no longer exists and this does nothing; on
            // failure or cancellation it removes the incomplete file.
            partial.deleteIfExists()
        }
    }

    /**
     * Verifiziert ein Paket anhand des erwarteten Manifests, ohne die Nutzdaten vollständig im Speicher zu puffern.
     *
     * //post Nur ein exakt passender Manifesteintrag und alle erwarteten Nutzdateien führen zum Erfolg.
     * //exc IllegalArgumentException bei Manifest-, Pfad-, Größen- oder SHA-256-Fehlern.
     */
    fun verifyArchive(
        archive: Path,
        expected: MapToolsPackageManifest,
        policy: MapToolsPackagePolicy = MapToolsPackagePolicy(),
        isCancelled: () -> Boolean = { false },
        onVerifiedBytes: (Long) -> Unit = {},
    ) {
        // The expected manifest and the policy are checked before the archive is opened.
        expected.validated()
        validatePolicy(policy)
        // Maps each payload path from all datasets to its expected descriptor.
        val expectedFiles = expected.datasets
            .flatMap { it.files }
            .associateBy { it.path }
        // Serialized once here for the byte comparison with the stored manifest entry.
        val expectedManifest = expected.toJson().toByteArray(StandardCharsets.UTF_8)
        var verifiedBytes = 0L

        // Every entry is listed first so the count and name checks run before any content is read.
        ZipFile(archive.toFile(), StandardCharsets.UTF_8).use { zip ->
            val entries = Collections.list(zip.entries())
            require(entries.size <= policy.maximumEntryCount) {
                "Das MapTools-Paket enthält zu viele ZIP-Einträge."
            }
            require(entries.none { it.isDirectory }) {
                "Das MapTools-Paket darf keine leeren Verzeichniseinträge enthalten."
            }
            // Each name goes through MapToolsPackagePath.validate; names that differ only by case,
            // such as "A.tif" and "a.tif", count as duplicates.
            val names = entries.map { MapToolsPackagePath.validate(it.name) }
            require(names.map { it.lowercase() }.distinct().size == names.size) {
                "Das MapTools-Paket enthält doppelte ZIP-Pfade."
            }
            // The sets must be equal: no extra entries, and no manifest file may be missing.
            require(names.toSet() == expectedFiles.keys + "maptools-package.json") {
                "Die ZIP-Einträge stimmen nicht mit dem Paketmanifest überein."
            }

            entries.forEach { entry ->
                checkCancelled(isCancelled)
                if (entry.name == "maptools-package.json") {
                    // entry.size comes from the ZIP headers and is -1 when unknown, which lies
                    // outside the allowed range and is rejected.
                    require(entry.size in 1..policy.maximumManifestBytes) {
                        "Das Paketmanifest besitzt eine unzulässige Größe."
                    }
                    // The manifest entry is read whole, its size having just been bounded by the
                    // policy.
                    val actual = zip.getInputStream(entry).use { it.readAllBytes() }
                    require(actual.contentEquals(expectedManifest)) {
                        "Das Paketmanifest wurde nach dem Schreiben verändert."
                    }
                    return@forEach
                }
                val descriptor = expectedFiles[entry.name]
                require(descriptor != null) {
                    "Der ZIP-Eintrag '${entry.name}' fehlt im Paketmanifest."
                }
                // The declared size is checked before reading; the loop below then confirms the
                // bytes actually decompressed.
                require(entry.size == descriptor.sizeBytes) {
                    "Die ZIP-Größe von '${entry.name}' stimmt nicht überein."
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var actualBytes = 0L
                // Payload is hashed in chunks and never held in memory as a whole.
                zip.getInputStream(entry).buffered(COPY_BUFFER_BYTES).use { source ->
                    val buffer = ByteArray(COPY_BUFFER_BYTES)
                    while (true) {
                        checkCancelled(isCancelled)
                        val read = source.read(buffer)
                        if (read < 0) break
                        actualBytes = Math.addExact(actualBytes, read.toLong())
                        require(actualBytes <= descriptor.sizeBytes) {
                            "Der ZIP-Eintrag '${entry.name}' ist größer als im Manifest angegeben."
                        }
                        digest.update(buffer, 0, read)
                        verifiedBytes = Math.addExact(verifiedBytes, read.toLong())
                        // The count passed on is cumulative over all entries; create throttles the
                        // resulting progress reports.
                        onVerifiedBytes(verifiedBytes)
                    }
                }
                require(actualBytes == descriptor.sizeBytes) {
                    "Die Dateigröße von '${entry.name}' stimmt nicht überein."
                }
                // The hex SHA-256 of the decompressed bytes must match the hash recorded while
                // writing.
                require(digest.digest().toHex() == descriptor.sha256) {
                    "Die SHA-256-Prüfung von '${entry.name}' ist fehlgeschlagen."
                }
            }
        }
    }

    private fun validateInputs(
        request: MapToolsPackageRequest,
        target: Path,
        policy: MapToolsPackagePolicy,
    ): List<InputDescriptor> {
        requireManifestText(request.title, "Pakettitel")
        requireManifestText(request.producerVersion, "Herstellerversion")
        require(request.datasets.isNotEmpty()) { "Es fehlen MapTools-Paketdatensätze." }
        // Duplicate dataset IDs are found by comparing their lowercase forms.
        require(request.datasets.map { it.id.lowercase() }.distinct().size == request.datasets.size) {
            "Datensatz-IDs müssen eindeutig sein."
        }

        // Derived the same way as in create, so no source can be the package's own temporary file.
        val partial = target.resolveSibling("${target.fileName}.partial")
        // Ordered sets keep request order and find duplicates through the Boolean result of add.
        val sources = linkedSetOf<Path>()
        val archivePaths = linkedSetOf<String>()
        var totalBytes = 0L
        // Inputs are flattened in dataset order and then in file order within each dataset, which
        // fixes the order of the ZIP entries.
        val inputs = request.datasets.flatMap { dataset ->
            require(DATASET_ID.matches(dataset.id)) {
                "Ungültige Datensatz-ID: '${dataset.id}'."
            }
            requireManifestText(dataset.title, "Datensatztitel")
            require(dataset.role.isAllowedFormat(dataset.format)) {
                "Das Format '${dataset.format.wireValue}' ist für die Rolle '${dataset.role.wireValue}' unzulässig."
            }
            dataset.crs?.let { requireManifestText(it, "Koordinatenreferenzsystem") }
            // The resolution is optional, but when present it must be finite and greater than
            // zero.
            require(dataset.resolutionMeters == null ||
                (dataset.resolutionMeters.isFinite() && dataset.resolutionMeters > 0.0)) {
                "Die Höhenauflösung muss positiv und endlich sein."
            }
            require(dataset.noDataValue == null || dataset.noDataValue.isFinite()) {
                "Der NoData-Wert muss endlich sein."
            }
            require(dataset.files.isNotEmpty()) {
                "Der Datensatz '${dataset.id}' enthält keine Dateien."
            }
            dataset.files.map { file ->
                val source = file.source.toAbsolutePath().normalize()
                // With NOFOLLOW_LINKS a symbolic link is never followed, so only regular files
                // themselves are accepted.
                require(
                    Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) &&
                        !Files.isSymbolicLink(source),
                ) { "Die Paketquelle ist keine reguläre Datei: $source" }
                require(source != target && source != partial) {
                    "Ein Paket darf sich nicht selbst enthalten."
                }
                require(sources.add(source)) {
                    "Eine Ausgabedatei wurde mehrfach zum Paket hinzugefügt: $source"
                }
                val archivePath = MapToolsPackagePath.validate(file.archivePath)
                // The manifest name is reserved regardless of case.
                require(!archivePath.equals("maptools-package.json", ignoreCase = true)) {
                    "Der Manifestname ist für Nutzdaten reserviert."
                }
                // Lowercase keys make "Data/a.bin" and "data/A.BIN" conflict, matching the
                // case-insensitive duplicate check in verifyArchive.
                require(archivePaths.add(archivePath.lowercase())) {
                    "Doppelter ZIP-Pfad: '$archivePath'."
                }
                // create later requires the number of copied bytes to equal this size exactly.
                val size = Files.size(source)
                // Empty files are rejected, since the range starts at 1.
                require(size in 1..policy.maximumEntryBytes) {
                    "Die Datei '$archivePath' besitzt eine unzulässige Größe."
                }
                // Running sum with overflow check; with a 1 GB limit, three 400 MB files fail at
                // the third.
                totalBytes = Math.addExact(totalBytes, size)
                require(totalBytes <= policy.maximumTotalBytes) {
                    "Das MapTools-Paket überschreitet die zulässige Gesamtgröße."
                }
                InputDescriptor(dataset.id, source, archivePath, size)
            }
        }
        // The +1 reserves a slot for the manifest; a limit of 2 allows exactly one payload file,
        // which is why validatePolicy requires at least 2.
        require(inputs.size + 1 <= policy.maximumEntryCount) {
            "Das MapTools-Paket enthält zu viele Dateien."
        }
        return inputs
    }

    /**
     * Copies request and dataset fields into a manifest with a fixed producer name and validates
     * the result.
     */
    private fun manifest(
        request: MapToolsPackageRequest,
        datasets: List<Pair<MapToolsPackageDatasetInput, List<MapToolsPackageFile>>>,
    ): MapToolsPackageManifest = MapToolsPackageManifest(
        packageId = request.packageId.toString(),
        title = request.title,
        createdAt = request.createdAt,
        producerName = "ValviLor MapTools Converter",
        producerVersion = request.producerVersion,
        bounds = request.bounds,
        datasets = datasets.map { (dataset, files) ->
            MapToolsPackageDataset(
                id = dataset.id,
                title = dataset.title,
                role = dataset.role,
                format = dataset.format,
                formatVersion = dataset.formatVersion,
                crs = dataset.crs,
                resolutionMeters = dataset.resolutionMeters,
                noDataValue = dataset.noDataValue,
                files = files,
            )
        },
    ).validated()

    /**
     * Each failing require throws IllegalArgumentException with the default message; the manifest
     * limit may not exceed the per-entry limit.
     */
    private fun validatePolicy(policy: MapToolsPackagePolicy) {
        require(policy.maximumEntryCount >= 2)
        require(policy.maximumEntryBytes > 0L)
        require(policy.maximumTotalBytes > 0L)
        require(
            policy.maximumManifestBytes > 0L &&
                policy.maximumManifestBytes <= policy.maximumEntryBytes,
        )
    }

    /**
     * Per-file record holding the normalized source, the validated archive path and the size
     * measured during validation.
     */
    private data class InputDescriptor(
        val datasetId: String,
        val source: Path,
        val archivePath: String,
        val sizeBytes: Long,
    )
}
