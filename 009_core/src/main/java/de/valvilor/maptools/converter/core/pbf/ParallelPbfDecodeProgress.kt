/*
 * Progress snapshot for decode callbacks: completed versus total blocks, plus packed and unpacked
 * bytes.
 */
package de.valvilor.maptools.converter.core.pbf

data class ParallelPbfDecodeProgress(
    val completedBlocks: Int,
    val totalBlocks: Int,
    val packedBytes: Long,
    val unpackedBytes: Long,
)
