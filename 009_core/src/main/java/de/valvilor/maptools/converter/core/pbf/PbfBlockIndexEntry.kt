/*
 * Locates one block in the file by its offset, header and blob sizes, and compression.
 */
package de.valvilor.maptools.converter.core.pbf

data class PbfBlockIndexEntry(
    val sequence: Int,
    val fileOffset: Long,
    val type: String,
    val blobHeaderSize: Int,
    val blobSize: Int,
    val rawSize: Int?,
    val compression: PbfCompression,
)
