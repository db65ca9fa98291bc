/*
 * Progress snapshot of a block scan: bytes read, total bytes, blocks read.
 */
package de.valvilor.maptools.converter.core.pbf

data class PbfScanProgress(
    val bytesRead: Long,
    val totalBytes: Long,
    val blocksRead: Int,
)
