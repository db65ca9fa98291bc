/*
 * Describes a source file by size, modification time and hash, with its block entries.
 */
package de.valvilor.maptools.converter.core.pbf

data class PbfBlockIndex(
    val sourceSize: Long,
    val sourceLastModifiedMillis: Long,
    val sourceSha256: String,
    val entries: List<PbfBlockIndexEntry>,
) {
    /**
     * Recounted on every access.
     */
    val dataBlockCount: Int get() = entries.count { it.type == "OSMData" }
}
