/*
 * Describes one archive entry for import: its ordinal, path, input format, sizes, CRC-32 and
 * companion entries.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.InputFormat

/**
 * Equality compares every field, companions included, which default to empty.
 */
internal data class ZipImportEntry(
    val ordinal: Int,
    val archivePath: String,
    val fileName: String,
    val format: InputFormat,
    val compressedBytes: Long,
    val uncompressedBytes: Long,
    val crc32: Long,
    val companions: List<ZipCompanionEntry> = emptyList()
)
