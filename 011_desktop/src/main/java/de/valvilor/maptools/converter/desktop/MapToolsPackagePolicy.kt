/*
 * Holds package limits, defaulting to 20,000 entries, 16 GiB per entry, 64 GiB total and a 16 MiB
 * manifest.
 */
package de.valvilor.maptools.converter.desktop

data class MapToolsPackagePolicy(
    val maximumEntryCount: Int = 20_000,
    val maximumEntryBytes: Long = 16L * 1024L * 1024L * 1024L,
    val maximumTotalBytes: Long = 64L * 1024L * 1024L * 1024L,
    val maximumManifestBytes: Long = 16L * 1024L * 1024L,
)
