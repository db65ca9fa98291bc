package de.valvilor.maptools.converter.desktop

/** Metadata of an inspected archive entry. */
internal data class InspectedArchiveEntry(
    val ordinal: Int,
    val archivePath: String,
    val fileName: String,
    val compressedBytes: Long,
    val uncompressedBytes: Long,
    val crc32: Long,
)
