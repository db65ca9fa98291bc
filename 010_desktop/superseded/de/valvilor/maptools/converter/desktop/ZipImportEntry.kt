/*
 * Describes one archive entry by ordinal, archive path, file name, input format, compressed and
 * uncompressed byte counts and crc32 value.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.InputFormat

internal data class ZipImportEntry(
    val ordinal: Int,
    val archivePath: String,
    val fileName: String,
    val format: InputFormat,
    val compressedBytes: Long,
    val uncompressedBytes: Long,
    val crc32: Long,
)
