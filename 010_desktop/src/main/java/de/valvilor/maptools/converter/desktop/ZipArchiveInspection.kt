/*
 * Holds an archive's path, byte size, modification time and entries, plus the ignored-entry count,
 * the nested-archive count and the total uncompressed bytes.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Path
import java.nio.file.attribute.FileTime

internal data class ZipArchiveInspection(
    val archive: Path,
    val archiveBytes: Long,
    val lastModified: FileTime,
    val entries: List<ZipImportEntry>,
    val ignoredEntryCount: Int,
    val nestedArchiveCount: Int,
    val totalUncompressedBytes: Long,
)
