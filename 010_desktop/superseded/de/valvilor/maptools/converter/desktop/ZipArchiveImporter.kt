/*
 * Reads a ZIP archive in two passes. The first pass is inspect. It walks the entries, rejects
 * unsafe or oversized ones, and records each supported map, POI or elevation file with its 1-based
 * position, its sizes and its CRC. The second pass is extractSelected. It reopens the same
 * archive, finds the chosen entries by counting positions the same way, and streams each one into
 * its own numbered folder under a fresh random directory. The ZipArchiveInspection returned by
 * inspect is the state shared between the passes. Extraction requires the archive's size and
 * modification time to still match it, and checks each entry name again. If an error occurs while
 * copying, the whole new directory is removed.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.InputFileInspector
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile

/** Inspects and safely extracts supported map, POI and elevation files from ZIP archives. */
internal object ZipArchiveImporter {
    /**
     * Throws ZipImportException at the first violation. Each non-directory entry is counted as a
     * nested archive, counted as ignored, or kept after it passes the size, CRC and ratio checks.
     */
    fun inspect(
        archive: Path,
        policy: ZipImportPolicy = ZipImportPolicy(),
    ): ZipArchiveInspection {
        val source = archive.toAbsolutePath().normalize()
        require(source.isRegularFile()) { "ZIP-Archiv nicht gefunden: $source" }
        require(source.fileName.toString().endsWith(".zip", ignoreCase = true)) {
            "Nur ZIP-Archive werden unterstützt."
        }
        validatePolicy(policy)
        // Size and timestamp are recorded here so that extractSelected can refuse an archive that
        // changed between the two calls.
        val archiveBytes = source.fileSize()
        val lastModified = source.getLastModifiedTime()
        val supported = mutableListOf<ZipImportEntry>()
        var ignored = 0
        var nestedArchives = 0
        var totalBytes = 0L

        try {
            ZipFile(source.toFile()).use { zip ->
                val entries = zip.entries()
                // The ordinal counts every entry, including directories and skipped ones, so it
                // marks a position in the enumeration. For example, a directory at position 1
                // followed by a map file gives that map ordinal 2.
                var ordinal = 0
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    ordinal += 1
                    // The count limit covers all entries, not only supported ones. With a limit of
                    // 3, a fourth entry throws even if it is a directory.
                    if (ordinal > policy.maximumEntryCount) {
                        throw ZipImportException(
                            "Das ZIP-Archiv enthält mehr als ${policy.maximumEntryCount} Einträge.",
                        )
                    }
                    if (entry.isDirectory) continue
                    // Names are validated before the nested and format checks, so one unsafe name
                    // in any file entry aborts the inspection.
                    val archivePath = validateEntryName(entry.name)
                    // Nested archives are only counted; they are never opened or extracted.
                    if (archivePath.endsWith(".zip", ignoreCase = true)) {
                        nestedArchives += 1
                        continue
                    }
                    // Only the last path segment is used for format detection and as the output
                    // name, so the archive's folder structure is dropped.
                    val fileName = archivePath.substringAfterLast('/')
                    val format = InputFileInspector.detectFormat(fileName)
                    if (format == null ||
                        (!format.isMapData && !format.isPoiData && !format.isElevationData)
                    ) {
                        ignored += 1
                        continue
                    }

                    val uncompressed = entry.size
                    val compressed = entry.compressedSize
                    // ZipEntry reports -1 for an unknown size, and such entries are rejected
                    // rather than guessed.
                    if (uncompressed < 0L || compressed < 0L) {
                        throw ZipImportException(
                            "Für '$archivePath' fehlen verlässliche ZIP-Größenangaben.",
                        )
                    }
                    if (entry.crc < 0L) {
                        throw ZipImportException(
                            "Für '$archivePath' fehlt eine verlässliche CRC-Prüfsumme.",
                        )
                    }
                    if (uncompressed > policy.maximumEntryBytes) {
                        throw ZipImportException(
                            "'$archivePath' überschreitet die zulässige Einzelgröße.",
                        )
                    }
                    // An empty entry gets ratio 0.0 and passes. Content stored in zero compressed
                    // bytes gets infinity, which fails any finite limit. For example, 1,000,000
                    // bytes in 1,000 compressed bytes gives 1000.0, which is rejected under a
                    // limit of 100.
                    val ratio = when {
                        uncompressed == 0L -> 0.0
                        compressed == 0L -> Double.POSITIVE_INFINITY
                        else -> uncompressed.toDouble() / compressed.toDouble()
                    }
                    if (ratio > policy.maximumCompressionRatio) {
                        throw ZipImportException(
                            "'$archivePath' besitzt ein verdächtiges Kompressionsverhältnis " +
                                "(${"%.1f".format(ratio)}:1).",
                        )
                    }
                    // Only supported entries add to the total, and safeAdd throws instead of
                    // letting the sum overflow.
                    totalBytes = safeAdd(totalBytes, uncompressed)
                    if (totalBytes > policy.maximumTotalBytes) {
                        throw ZipImportException(
                            "Die unterstützten ZIP-Inhalte überschreiten die zulässige Gesamtgröße.",
                        )
                    }
                    supported += ZipImportEntry(
                        ordinal = ordinal,
                        archivePath = archivePath,
                        fileName = fileName,
                        format = format,
                        compressedBytes = compressed,
                        uncompressedBytes = uncompressed,
                        crc32 = entry.crc,
                    )
                }
            }
        } catch (exception: ZipImportException) {
            // Our own exceptions keep their specific message. Only a ZipException from ZipFile is
            // rewrapped with a general message.
            throw exception
        } catch (exception: ZipException) {
            throw ZipImportException(
                "Das ZIP-Archiv ist beschädigt, verschlüsselt oder nicht unterstützt.",
                exception,
            )
        }

        // An archive holding only ignored or nested entries is treated as an error, not as an
        // empty result.
        if (supported.isEmpty()) {
            throw ZipImportException(
                "Das ZIP-Archiv enthält keine unterstützten Karten-, POI- oder Höhendateien.",
            )
        }
        return ZipArchiveInspection(
            archive = source,
            archiveBytes = archiveBytes,
            lastModified = lastModified,
            entries = supported,
            ignoredEntries = ignored,
            nestedArchives = nestedArchives,
            totalUncompressedBytes = totalBytes,
        )
    }

    /**
     * selectedOrdinals must come from inspection.entries. An empty set returns an empty list
     * without touching the disk. Outputs are returned in archive order.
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
        // Ordinals in an inspection are unique, so a smaller filtered list means at least one
        // requested ordinal is unknown.
        require(selected.size == selectedOrdinals.size) {
            "Die ZIP-Auswahl enthält unbekannte Einträge."
        }
        val archive = inspection.archive.toAbsolutePath().normalize()
        require(
            archive.fileSize() == inspection.archiveBytes &&
                archive.getLastModifiedTime() == inspection.lastModified,
        ) { "Das ZIP-Archiv wurde seit der Inhaltsprüfung verändert." }

        // The declared sizes are summed and checked again, because the policy passed here may
        // differ from the one used for inspection.
        val requestedBytes = selected.fold(0L) { total, entry ->
            safeAdd(total, entry.uncompressedBytes)
        }
        require(requestedBytes <= policy.maximumTotalBytes) {
            "Die ZIP-Auswahl ist zu groß."
        }
        val root = destinationRoot.toAbsolutePath().normalize()
        root.createDirectories()
        // The selection plus the reserve must fit. For example, 500 MB requested with a 100 MB
        // reserve needs 600 MB of usable space.
        val usableBytes = Files.getFileStore(root).usableSpace
        val requiredBytes = safeAdd(requestedBytes, policy.freeSpaceReserveBytes)
        require(usableBytes >= requiredBytes) {
            "Für das sichere Entpacken werden ${formatFileSize(requiredBytes)} " +
                "benötigt; verfügbar sind ${formatFileSize(usableBytes)}."
        }
        // A random subdirectory keeps each extraction separate. The parent check confirms that the
        // result sits directly under root.
        val extractionRoot = root.resolve("archive-${UUID.randomUUID()}").normalize()
        require(extractionRoot.parent == root) { "Ungültiges ZIP-Zielverzeichnis." }
        extractionRoot.createDirectories()
        val selectedByOrdinal = selected.associateBy { it.ordinal }
        val outputs = mutableListOf<Path>()
        var actualTotal = 0L

        try {
            ZipFile(archive.toFile()).use { zip ->
                val entries = zip.entries()
                var ordinal = 0
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    ordinal += 1
                    // This counting must match inspect exactly, including directories, or ordinals
                    // would point at different entries.
                    val selectedEntry = selectedByOrdinal[ordinal] ?: continue
                    // The name is compared again, so different content at the same position is
                    // refused.
                    val currentPath = validateEntryName(entry.name)
                    require(currentPath == selectedEntry.archivePath) {
                        "Das ZIP-Archiv wurde während des Imports verändert."
                    }
                    // Each entry gets its own zero-padded folder, for example ordinal 42 becomes
                    // 000042. Equal file names from different archive folders cannot collide, and
                    // the folders sort in archive order.
                    val entryDirectory = extractionRoot
                        .resolve(ordinal.toString().padStart(6, '0'))
                        .normalize()
                    require(entryDirectory.parent == extractionRoot) {
                        "Ungültiges ZIP-Eintragsziel."
                    }
                    entryDirectory.createDirectories()
                    val output = entryDirectory.resolve(selectedEntry.fileName).normalize()
                    require(output.parent == entryDirectory) { "Unsicherer ZIP-Dateiname." }
                    // Bytes go to a hidden partial file first. Only content that passes the size
                    // and CRC checks is renamed to the final name.
                    val partial = entryDirectory
                        .resolve(".${selectedEntry.fileName}.partial")
                        .normalize()
                    var actualEntry = 0L
                    val checksum = CRC32()
                    zip.getInputStream(entry).use { input ->
                        Files.newOutputStream(partial).use { target ->
                            val buffer = ByteArray(COPY_BUFFER_BYTES)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                actualEntry = safeAdd(actualEntry, read.toLong())
                                actualTotal = safeAdd(actualTotal, read.toLong())
                                // The stream is counted independently of the header. Limits are
                                // checked before each write, so no byte beyond the declared size,
                                // the policy limits or the selection total reaches the disk.
                                if (actualEntry > selectedEntry.uncompressedBytes ||
                                    actualEntry > policy.maximumEntryBytes ||
                                    actualTotal > requestedBytes ||
                                    actualTotal > policy.maximumTotalBytes
                                ) {
                                    throw ZipImportException(
                                        "ZIP-Inhalt überschreitet die geprüften Größenangaben.",
                                    )
                                }
                                checksum.update(buffer, 0, read)
                                target.write(buffer, 0, read)
                            }
                        }
                    }
                    // Too few bytes also fails; the size must match exactly.
                    if (actualEntry != selectedEntry.uncompressedBytes) {
                        throw ZipImportException(
                            "Die entpackte Größe von '${selectedEntry.archivePath}' ist unerwartet.",
                        )
                    }
                    // The CRC32 of the bytes actually written must equal the CRC recorded during
                    // inspection.
                    if (selectedEntry.crc32 < 0L || checksum.value != selectedEntry.crc32) {
                        throw ZipImportException(
                            "Die CRC-Prüfung von '${selectedEntry.archivePath}' ist fehlgeschlagen.",
                        )
                    }
                    try {
                        Files.move(partial, output, StandardCopyOption.ATOMIC_MOVE)
                    } catch (exception: AtomicMoveNotSupportedException) {
                        // A plain move is the fallback when the file system cannot move
                        // atomically.
                        Files.move(partial, output)
                    }
                    outputs += output
                }
            }
            // If the archive now has fewer entries than a selected ordinal, the loop ends without
            // that entry, and this check reports it.
            require(outputs.size == selected.size) {
                "Nicht alle ausgewählten ZIP-Einträge wurden gefunden."
            }
            return outputs
        } catch (exception: Exception) {
            // Every failure inside the try, including require errors, deletes the extraction
            // directory first. The error is then mapped to ZipImportException, keeping the
            // original message when there is one.
            extractionRoot.deleteTree()
            if (exception is ZipImportException) throw exception
            if (exception is ZipException) {
                throw ZipImportException(
                    "Das ZIP-Archiv ist beschädigt, verschlüsselt oder nicht unterstützt.",
                    exception,
                )
            }
            throw ZipImportException(
                exception.message ?: "Das ZIP-Archiv konnte nicht sicher entpackt werden.",
                exception,
            )
        }
    }

    /**
     * Backslashes become slashes and leading whitespace is dropped. Absolute paths, drive
     * prefixes, NUL characters, empty, dot and dot-dot segments, and names Windows cannot store
     * are all rejected. For example, maps\de.map becomes maps/de.map, while ../x.map or C:x throw.
     * A double or trailing slash produces a blank segment and is rejected.
     */
    private fun validateEntryName(rawName: String): String {
        val normalized = rawName.replace('\\', '/').trimStart()
        if (normalized.isBlank() ||
            normalized.startsWith('/') ||
            normalized.startsWith("//") ||
            normalized.contains('\u0000') ||
            WINDOWS_DRIVE.matchesAt(normalized, 0)
        ) {
            throw ZipImportException("Das ZIP-Archiv enthält einen unsicheren Pfad: '$rawName'.")
        }
        val segments = normalized.split('/')
        if (segments.any { it.isBlank() || it == "." || it == ".." }) {
            throw ZipImportException("Das ZIP-Archiv enthält einen unsicheren Pfad: '$rawName'.")
        }
        // A trailing dot or space is checked per segment, because Windows drops those characters
        // and would map the name to a different file.
        if (segments.any {
                it.any(INVALID_WINDOWS_FILE_CHARS::contains) ||
                    it.endsWith('.') ||
                    it.endsWith(' ') ||
                    it.isReservedWindowsName()
            }
        ) {
            throw ZipImportException(
                "Das ZIP-Archiv enthält einen nicht portablen Dateinamen: '$rawName'.",
            )
        }
        return segments.joinToString("/")
    }

    private fun String.isReservedWindowsName(): Boolean {
        // Only the part before the first dot is compared, in upper case, so nul.txt and Com1.map
        // both count as reserved.
        val stem = substringBefore('.').uppercase()
        return stem in RESERVED_WINDOWS_NAMES
    }

    private fun validatePolicy(policy: ZipImportPolicy) {
        // Every limit must be positive. The ratio must be at least 1.0 and the reserve may be
        // zero.
        require(policy.maximumEntryCount > 0)
        require(policy.maximumEntryBytes > 0L)
        require(policy.maximumTotalBytes > 0L)
        require(policy.maximumCompressionRatio >= 1.0)
        require(policy.freeSpaceReserveBytes >= 0L)
    }

    /**
     * A negative addend is rejected along with overflow, so declared sizes and read counts share
     * one guard. For example, Long.MAX_VALUE minus 10, plus 20, throws.
     */
    private fun safeAdd(first: Long, second: Long): Long {
        if (second < 0L || first > Long.MAX_VALUE - second) {
            throw ZipImportException("Die ZIP-Größenangaben sind ungültig.")
        }
        return first + second
    }

    private fun Path.deleteTree() {
        if (!exists()) return
        // Sorting the paths in reverse order puts children before their parents, so directories
        // are empty when they are deleted. Each deletion error is swallowed so that cleanup does
        // not replace the exception that triggered it.
        Files.walk(this).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach { item ->
                runCatching { item.deleteIfExists() }
            }
        }
    }

    /**
     * Matches a drive prefix such as C: at the start of a name, with or without a following slash.
     */
    private val WINDOWS_DRIVE = Regex("^[A-Za-z]:")
    private val INVALID_WINDOWS_FILE_CHARS = setOf('<', '>', ':', '"', '|', '?', '*')
    private val RESERVED_WINDOWS_NAMES = buildSet {
        addAll(listOf("CON", "PRN", "AUX", "NUL"))
        for (number in 1..9) {
            add("COM$number")
            add("LPT$number")
        }
    }
    /**
     * Each copy step reads at most 128 KiB, and the limits are re-checked after every such chunk.
     */
    private const val COPY_BUFFER_BYTES = 128 * 1024
}
