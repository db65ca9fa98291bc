/*
 * Imports files from a ZIP archive in two passes that must run in order. `inspect` reads every
 * entry's header and rejects unsafe names, missing sizes or CRCs, oversize entries and extreme
 * compression ratios. It then groups supported map, POI, elevation and raster files with their
 * sidecar files into an inspection. `extractSelected` takes that inspection and the chosen
 * ordinals, reopens the same archive, and checks it has not changed. It then streams the chosen
 * entries and their sidecars into a fresh directory, checking byte counts and CRCs, and deletes
 * that directory if anything fails.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.InputFileInspector
import de.valvilor.maptools.converter.core.InputFormat
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile

/**
 * Stateless singleton; the only shared data are the constant sets, regex and buffer size declared
 * at its end.
 */
internal object ZipArchiveImporter {

    /**
     * Rejects the whole archive on the first bad entry, so a returned inspection means every
     * non-directory, non-ZIP entry passed the checks. Ordinals in the result are what
     * `extractSelected` later accepts.
     */
    fun inspect(archive: Path, policy: ZipImportPolicy = ZipImportPolicy()): ZipArchiveInspection {
        val normalizedArchive = archive.toAbsolutePath().normalize()
        require(normalizedArchive.isRegularFile()) {
            "ZIP-Archiv nicht gefunden: $normalizedArchive"
        }
        require(normalizedArchive.fileName.toString().endsWith(".zip", ignoreCase = true)) {
            "Nur ZIP-Archive werden unterstützt."
        }
        validatePolicy(policy)

        // Size and modification time are stored so `extractSelected` can refuse an archive that
        // was replaced or edited after this pass.
        val archiveBytes = normalizedArchive.fileSize()
        val lastModified = normalizedArchive.getLastModifiedTime()
        val parsedEntries = mutableListOf<InspectedArchiveEntry>()
        var nestedArchives = 0

        try {
            ZipFile(normalizedArchive.toFile()).use { zip ->
                val entries = zip.entries()
                // Ordinals are 1-based positions in the entry enumeration and also count
                // directories and nested ZIPs. For example, entries "dem/", "dem/a.tif" get
                // ordinals 1 and 2. `extractSelected` counts the same way, so the numbering must
                // stay identical in both loops.
                var ordinal = 0
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    ordinal++
                    if (ordinal > policy.maximumEntryCount) {
                        throw ZipImportException(
                            "Das ZIP-Archiv enthält mehr als ${policy.maximumEntryCount} Einträge."
                        )
                    }
                    if (entry.isDirectory) continue

                    val sanitizedPath = validateEntryName(entry.name)
                    // Nested archives are only counted; they never reach parsedEntries, so they
                    // are neither imported nor included in ignoredEntryCount.
                    if (sanitizedPath.endsWith(".zip", ignoreCase = true)) {
                        nestedArchives++
                        continue
                    }

                    val uncompressed = entry.size
                    val compressed = entry.compressedSize
                    // ZipFile reports -1 for an unknown size, and later size and CRC checks need
                    // real values.
                    if (uncompressed < 0 || compressed < 0) {
                        throw ZipImportException(
                            "Für '$sanitizedPath' fehlen verlässliche ZIP-Größenangaben."
                        )
                    }
                    val crc = entry.crc
                    if (crc < 0) {
                        throw ZipImportException(
                            "Für '$sanitizedPath' fehlt eine verlässliche CRC-Prüfsumme."
                        )
                    }
                    if (uncompressed > policy.maximumEntryBytes) {
                        throw ZipImportException(
                            "'$sanitizedPath' überschreitet die zulässige Einzelgröße."
                        )
                    }
                    // High ratios indicate a possible ZIP bomb.
                    val ratio = if (uncompressed == 0L) {
                        // An empty entry gets ratio 0.0 and always passes. A non-empty entry
                        // stored in zero compressed bytes gets infinity, which fails any finite
                        // limit. Example: 1000 bytes stored in 10 gives 100.0.
                        0.0
                    } else if (compressed == 0L) {
                        Double.POSITIVE_INFINITY
                    } else {
                        uncompressed.toDouble() / compressed.toDouble()
                    }
                    if (ratio > policy.maximumCompressionRatio) {
                        throw ZipImportException(
                            "'$sanitizedPath' besitzt ein verdächtiges Kompressionsverhältnis " +
                                "(${"%.1f".format(ratio)}:1)."
                        )
                    }
                    parsedEntries += InspectedArchiveEntry(
                        ordinal = ordinal,
                        archivePath = sanitizedPath,
                        fileName = sanitizedPath.substringAfterLast('/'),
                        compressedBytes = compressed,
                        uncompressedBytes = uncompressed,
                        crc32 = crc,
                    )
                }
            }
        } catch (exception: ZipImportException) {
            // Rethrown unchanged ahead of the ZipException handler so the specific message is
            // kept; other I/O failures propagate unwrapped.
            throw exception
        } catch (exception: ZipException) {
            throw ZipImportException(
                "Das ZIP-Archiv ist beschädigt, verschlüsselt oder nicht unterstützt.",
                cause = exception,
            )
        }

        // An entry becomes primary only if its file name maps to a format of one of the four
        // supported kinds; every other file can at most be a companion.
        val primaryEntries = parsedEntries.mapNotNull { parsed ->
            val format = InputFileInspector.detectFormat(parsed.fileName) ?: return@mapNotNull null
            if (
                !format.isMapData &&
                !format.isPoiData &&
                !format.isElevationData &&
                !format.isRasterImageData
            ) {
                return@mapNotNull null
            }
            // Companions are matched on lower-cased paths, so "DEM/Tile.PRJ" belongs to
            // "dem/tile.tif". A single sidecar can attach to several primaries with the same stem.
            val allowedCompanionPaths = companionArchivePaths(parsed.archivePath, format)
            val companions = parsedEntries
                .filter { it.archivePath.lowercase() in allowedCompanionPaths }
                .map { companion ->
                    ZipCompanionEntry(
                        ordinal = companion.ordinal,
                        archivePath = companion.archivePath,
                        fileName = companion.fileName,
                        compressedBytes = companion.compressedBytes,
                        uncompressedBytes = companion.uncompressedBytes,
                        crc32 = companion.crc32,
                    )
                }
            ZipImportEntry(
                ordinal = parsed.ordinal,
                archivePath = parsed.archivePath,
                fileName = parsed.fileName,
                format = format,
                compressedBytes = parsed.compressedBytes,
                uncompressedBytes = parsed.uncompressedBytes,
                crc32 = parsed.crc32,
                companions = companions,
            )
        }
        val associatedOrdinals = primaryEntries
            .flatMap { primary -> primary.companions.map { it.ordinal } }
            .toSet()
        // Each primary's own size plus its companions' sizes, summed with overflow checks. A
        // sidecar shared by two primaries is counted once for each.
        val totalBytes = primaryEntries.fold(0L) { total, entry ->
            entry.companions.fold(safeAdd(total, entry.uncompressedBytes)) { value, companion ->
                safeAdd(value, companion.uncompressedBytes)
            }
        }
        if (totalBytes > policy.maximumTotalBytes) {
            throw ZipImportException(
                "Die unterstützten ZIP-Inhalte überschreiten die zulässige Gesamtgröße."
            )
        }
        // Counts entries that are neither a primary nor any primary's companion.
        val ignoredEntryCount = parsedEntries.count { parsed ->
            primaryEntries.none { it.ordinal == parsed.ordinal } &&
                parsed.ordinal !in associatedOrdinals
        }
        // Checked only after the size limit, so an oversize archive reports size rather than
        // emptiness.
        if (primaryEntries.isEmpty()) {
            throw ZipImportException(
                "Das ZIP-Archiv enthält keine unterstützten Karten-, POI-, Orthofoto- oder Höhendateien."
            )
        }

        return ZipArchiveInspection(
            archive = normalizedArchive,
            archiveBytes = archiveBytes,
            lastModified = lastModified,
            entries = primaryEntries,
            ignoredEntryCount = ignoredEntryCount,
            nestedArchiveCount = nestedArchives,
            totalUncompressedBytes = totalBytes,
        )
    }

    /**
     * Returns only the primary files' paths in archive order, not selection order; companions are
     * written beside them but not returned. An empty selection returns before touching the archive
     * or the destination.
     */
    fun extractSelected(
        inspection: ZipArchiveInspection,
        selectedOrdinals: Set<Int>,
        destinationRoot: Path,
        policy: ZipImportPolicy = ZipImportPolicy(),
    ): List<Path> {
        validatePolicy(policy)
        if (selectedOrdinals.isEmpty()) return emptyList()

        val selected = inspection.entries.filter { it.ordinal in selectedOrdinals }
        // Ordinals in entries are unique, so a size mismatch means some selected ordinal is not a
        // primary, e.g. a companion's or an unknown ordinal.
        require(selected.size == selectedOrdinals.size) {
            "Die ZIP-Auswahl enthält unbekannte Einträge."
        }
        val archive = inspection.archive.toAbsolutePath().normalize()
        // Exact equality with the values recorded by `inspect`; any change in size or timestamp
        // blocks extraction.
        require(
            archive.fileSize() == inspection.archiveBytes &&
                archive.getLastModifiedTime() == inspection.lastModified
        ) {
            "Das ZIP-Archiv wurde seit der Inhaltsprüfung verändert."
        }
        // Same sum as in `inspect`, limited to the selection, and it also serves as the ceiling
        // for bytes actually written below.
        val requestedBytes = selected.fold(0L) { total, entry ->
            entry.companions.fold(safeAdd(total, entry.uncompressedBytes)) { value, companion ->
                safeAdd(value, companion.uncompressedBytes)
            }
        }
        require(requestedBytes <= policy.maximumTotalBytes) { "Die ZIP-Auswahl ist zu groß." }

        val root = destinationRoot.toAbsolutePath().normalize()
        Files.createDirectories(root)
        // Requires room for the declared bytes plus the policy reserve. For example, 500 MB
        // requested with a 1 GB reserve needs 1.5 GB usable. This exception is thrown before the
        // try block, so it is not wrapped.
        val usableBytes = Files.getFileStore(root).usableSpace
        val requiredBytes = safeAdd(requestedBytes, policy.freeSpaceReserveBytes)
        if (usableBytes < requiredBytes) {
            throw IllegalArgumentException(
                "Für das sichere Entpacken werden ${formatFileSize(requiredBytes)} benötigt; " +
                    "verfügbar sind ${formatFileSize(usableBytes)}."
            )
        }
        // A new random directory per call keeps separate imports apart; the parent check confirms
        // it lies directly under root.
        val extractionRoot = root.resolve("archive-${UUID.randomUUID()}").normalize()
        require(extractionRoot.parent == root) { "Ungültiges ZIP-Zielverzeichnis." }
        Files.createDirectories(extractionRoot)

        // Maps archive ordinals to what to write, so the single pass over the archive can pick out
        // primaries and companions alike.
        val targetsByOrdinal = mutableMapOf<Int, ExtractionTarget>()
        for (primary in selected) {
            targetsByOrdinal[primary.ordinal] = ExtractionTarget(
                primary = primary,
                archivePath = primary.archivePath,
                fileName = primary.fileName,
                uncompressedBytes = primary.uncompressedBytes,
                crc32 = primary.crc32,
                primaryOutput = true,
            )
            for (companion in primary.companions) {
                val previous = targetsByOrdinal.put(
                    companion.ordinal,
                    ExtractionTarget(
                        primary = primary,
                        archivePath = companion.archivePath,
                        fileName = companion.fileName,
                        uncompressedBytes = companion.uncompressedBytes,
                        crc32 = companion.crc32,
                        primaryOutput = false,
                    )
                )
                // Two selected primaries claiming the same sidecar would write it twice under
                // different folders, so such selections are refused.
                require(previous == null) {
                    "Eine ZIP-Begleitdatei ist mehreren ausgewählten Quellen zugeordnet."
                }
            }
        }

        val outputs = mutableListOf<Path>()
        var actualTotal = 0L
        try {
            ZipFile(archive.toFile()).use { zip ->
                val entries = zip.entries()
                // Must count exactly like `inspect`, including directories, or ordinals would
                // point at the wrong entries.
                var ordinal = 0
                while (entries.hasMoreElements()) {
                    val zipEntry = entries.nextElement()
                    ordinal++
                    val targetEntry = targetsByOrdinal[ordinal] ?: continue
                    // A name differing from the inspected one means the entry at this position
                    // changed since inspection.
                    require(validateEntryName(zipEntry.name) == targetEntry.archivePath) {
                        "Das ZIP-Archiv wurde während des Imports verändert."
                    }
                    // One folder per primary, named by its zero-padded ordinal, e.g. ordinal 42
                    // becomes "000042". This keeps each sidecar beside its primary and stops equal
                    // file names from different archive folders clashing.
                    val entryDirectory = extractionRoot
                        .resolve(targetEntry.primary.ordinal.toString().padStart(6, '0'))
                        .normalize()
                    require(entryDirectory.parent == extractionRoot) {
                        "Ungültiges ZIP-Eintragsziel."
                    }
                    Files.createDirectories(entryDirectory)
                    // Only the bare file name is used, so the archive's folder structure is
                    // flattened into the per-primary folder.
                    val output = entryDirectory.resolve(targetEntry.fileName).normalize()
                    require(output.parent == entryDirectory) { "Unsicherer ZIP-Dateiname." }
                    // Written to a hidden partial file first, then moved into place once verified.
                    val temporary = entryDirectory
                        .resolve(".${targetEntry.fileName}.partial")
                        .normalize()
                    // Fresh 128 KiB buffer and CRC per entry; actualTotal carries across entries.
                    val buffer = ByteArray(COPY_BUFFER_BYTES)
                    var actualEntryBytes = 0L
                    val crc = CRC32()

                    // Streams the entry while counting bytes and updating the CRC, so the checks
                    // below use what was actually decompressed, not the header values alone.
                    zip.getInputStream(zipEntry).use { input ->
                        Files.newOutputStream(temporary).use { target ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                actualEntryBytes = safeAdd(actualEntryBytes, read.toLong())
                                actualTotal = safeAdd(actualTotal, read.toLong())
                                // Limits are checked after counting but before writing a chunk, so
                                // the partial file never holds more than the declared size.
                                if (
                                    actualEntryBytes > targetEntry.uncompressedBytes ||
                                    actualEntryBytes > policy.maximumEntryBytes ||
                                    actualTotal > requestedBytes ||
                                    actualTotal > policy.maximumTotalBytes
                                ) {
                                    throw ZipImportException(
                                        "ZIP-Inhalt überschreitet die geprüften Größenangaben."
                                    )
                                }
                                crc.update(buffer, 0, read)
                                target.write(buffer, 0, read)
                            }
                        }
                    }
                    // Catches entries that decompress to fewer bytes than declared, which the
                    // in-loop check cannot see.
                    if (actualEntryBytes != targetEntry.uncompressedBytes) {
                        throw ZipImportException(
                            "Die entpackte Größe von '${targetEntry.archivePath}' ist unerwartet."
                        )
                    }
                    // Compares the CRC-32 of the written bytes with the header value recorded
                    // during inspection.
                    if (
                        targetEntry.crc32 < 0L ||
                        crc.value != targetEntry.crc32
                    ) {
                        throw ZipImportException(
                            "Die CRC-Prüfung von '${targetEntry.archivePath}' ist fehlgeschlagen."
                        )
                    }
                    // The file appears under its final name only after both checks pass. Where the
                    // file system cannot move atomically, a plain move is used.
                    try {
                        Files.move(
                            temporary,
                            output,
                            StandardCopyOption.ATOMIC_MOVE,
                        )
                    } catch (exception: AtomicMoveNotSupportedException) {
                        Files.move(temporary, output)
                    }
                    // Companion files stay on disk beside the primary but are not reported.
                    if (targetEntry.primaryOutput) {
                        outputs.add(output)
                    }
                }
            }
            // If an expected primary never turned up in the enumeration, fewer outputs than
            // selections remain and the extraction fails.
            require(outputs.size == selected.size) {
                "Nicht alle ausgewählten ZIP-Einträge wurden gefunden."
            }
            return outputs
        } catch (exception: Exception) {
            deleteTree(extractionRoot)
            if (exception is ZipImportException) throw exception
            if (exception is ZipException) {
                throw ZipImportException(
                    "Das ZIP-Archiv ist beschädigt, verschlüsselt oder nicht unterstützt.",
                    cause = exception,
                )
            }
            throw ZipImportException(
                exception.message ?: "Das ZIP-Archiv konnte nicht sicher entpackt werden.",
                cause = exception,
            )
        }
    }

    /**
     * Returns a '/'-separated relative path or throws, shared by both passes so their comparison
     * in `extractSelected` lines up.
     */
    private fun validateEntryName(rawName: String): String {
        // Backslashes are turned into slashes before the checks, so "\\dir\\a.tif" becomes
        // "/dir/a.tif" and is rejected as absolute.
        val normalized = rawName.replace('\\', '/').trimStart()
        if (
            normalized.isBlank() ||
            normalized.startsWith('/') ||
            normalized.startsWith("//") ||
            normalized.contains('\u0000') ||
            WINDOWS_DRIVE.matchesAt(normalized, 0)
        ) {
            throw ZipImportException("Das ZIP-Archiv enthält einen unsicheren Pfad: '$rawName'.")
        }
        // Splitting shows empty segments from "a//b" or a trailing slash, as well as "." and ".."
        // parts that could leave the target folder.
        val segments = normalized.split('/')
        if (segments.any { it.isBlank() || it == "." || it == ".." }) {
            throw ZipImportException("Das ZIP-Archiv enthält einen unsicheren Pfad: '$rawName'.")
        }
        // Refuses names Windows cannot store, such as "a:b.tif", "tile." or "NUL.tif", so
        // extraction behaves the same on every platform.
        if (
            segments.any { segment ->
                segment.any { character -> character in INVALID_WINDOWS_FILE_CHARS } ||
                    segment.endsWith('.') ||
                    segment.endsWith(' ') ||
                    isReservedWindowsName(segment)
            }
        ) {
            throw ZipImportException("Das ZIP-Archiv enthält einen nicht portablen Dateinamen: '$rawName'.")
        }
        return segments.joinToString("/")
    }

    // Lower-cased archive paths of sidecar files (projection, world file, aux metadata) for an elevation source.
    private fun companionArchivePaths(primaryPath: String, format: InputFormat): Set<String> {
        // Only the four elevation formats get sidecars. For "dem/tile.tif" as GeoTIFF, the
        // candidates are "dem/tile.prj", "dem/tile.tif.prj", ".tfw", ".tifw", ".tiffw", ".wld" and
        // both ".aux.xml" variants, all lower-cased.
        if (format !in COMPANION_CAPABLE_FORMATS) return emptySet()
        val directory = primaryPath.substringBeforeLast('/', "")
        val name = primaryPath.substringAfterLast('/')
        // A name without a dot keeps itself as the stem.
        val stem = name.substringBeforeLast('.', name)
        val candidates = mutableSetOf<String>()
        candidates += archivePathOf(directory, "$stem.prj").lowercase()
        candidates += archivePathOf(directory, "$name.prj").lowercase()
        if (format == InputFormat.ELEVATION_GEOTIFF) {
            candidates += archivePathOf(directory, "$stem.tfw").lowercase()
            candidates += archivePathOf(directory, "$stem.tifw").lowercase()
            candidates += archivePathOf(directory, "$stem.tiffw").lowercase()
            candidates += archivePathOf(directory, "$stem.wld").lowercase()
            candidates += archivePathOf(directory, "$name.aux.xml").lowercase()
            candidates += archivePathOf(directory, "$stem.aux.xml").lowercase()
        }
        return candidates
    }

    /**
     * A primary at the archive root has no directory prefix, so no leading slash is added.
     */
    private fun archivePathOf(directory: String, fileName: String): String =
        if (directory.isBlank()) fileName else "$directory/$fileName"

    /**
     * One file to write, with the primary that decides its output folder; primaryOutput marks
     * whether its path is returned.
     */
    private data class ExtractionTarget(
        val primary: ZipImportEntry,
        val archivePath: String,
        val fileName: String,
        val uncompressedBytes: Long,
        val crc32: Long,
        val primaryOutput: Boolean,
    )

    /**
     * Only the part before the first dot is compared, ignoring case, so "con.txt" and "Com1.tif"
     * are reserved but "COM10" is not.
     */
    private fun isReservedWindowsName(fileName: String): Boolean {
        val baseName = fileName.substringBefore('.').uppercase()
        return baseName in RESERVED_WINDOWS_NAMES
    }

    /**
     * Runs before any archive access so an invalid policy fails at once. A ratio limit below 1.0
     * is refused because ordinary stored entries would fail it.
     */
    private fun validatePolicy(policy: ZipImportPolicy) {
        require(policy.maximumEntryCount > 0)
        require(policy.maximumEntryBytes > 0L)
        require(policy.maximumTotalBytes > 0L)
        require(policy.maximumCompressionRatio >= 1.0)
        require(policy.freeSpaceReserveBytes >= 0L)
    }

    /**
     * Throws instead of wrapping around; a negative addend is refused too, so sums can only grow.
     */
    private fun safeAdd(first: Long, second: Long): Long {
        if (second < 0 || first > Long.MAX_VALUE - second) {
            throw ZipImportException("Die ZIP-Größenangaben sind ungültig.")
        }
        return first + second
    }

    /**
     * Reverse path order visits children before their parents, so directories are empty when
     * deleted; single failures are ignored so cleanup continues.
     */
    private fun deleteTree(root: Path) {
        if (!root.exists()) return
        Files.walk(root).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach { path ->
                runCatching { path.deleteIfExists() }
            }
        }
    }

    /**
     * Matches a drive prefix such as "C:" at the start of a name.
     */
    private val WINDOWS_DRIVE = Regex("^[A-Za-z]:")
    private val COMPANION_CAPABLE_FORMATS = setOf(
        InputFormat.ELEVATION_GEOTIFF,
        InputFormat.ELEVATION_XYZ,
        InputFormat.ELEVATION_LAS,
        InputFormat.ELEVATION_LAZ,
    )
    private val INVALID_WINDOWS_FILE_CHARS = setOf('<', '>', ':', '"', '|', '?', '*')
    private val RESERVED_WINDOWS_NAMES = buildSet {
        addAll(listOf("CON", "PRN", "AUX", "NUL"))
        for (number in 1..9) {
            add("COM$number")
            add("LPT$number")
        }
    }
    /**
     * Size of the read buffer used for each extracted entry.
     */
    private const val COPY_BUFFER_BYTES = 128 * 1024
}
