package de.valvilor.maptools.converter.desktop

/**
 * Limits applied to ZIP archives during import.
 */
data class ZipImportPolicy(
    val maximumEntryCount: Int = 20_000,
    val maximumEntryBytes: Long = 16L * 1024 * 1024 * 1024,
    val maximumTotalBytes: Long = 64L * 1024 * 1024 * 1024,
    val maximumCompressionRatio: Double = 200.0,
    val freeSpaceReserveBytes: Long = 512L * 1024 * 1024,
)
