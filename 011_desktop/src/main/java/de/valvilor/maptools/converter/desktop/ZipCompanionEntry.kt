/*
 * Describes one zip archive entry with its ordinal, paths, sizes and CRC-32.
 */
package de.valvilor.maptools.converter.desktop

data class ZipCompanionEntry(
    val ordinal: Int,
    val archivePath: String,
    val fileName: String,
    val compressedBytes: Long,
    val uncompressedBytes: Long,
    val crc32: Long,
)
