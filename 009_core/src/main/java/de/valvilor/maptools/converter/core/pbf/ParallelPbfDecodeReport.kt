/*
 * Final decode result with element counts per type, byte totals, elapsed time and decompression
 * provider details, which the benchmark writes out as JSON.
 */
package de.valvilor.maptools.converter.core.pbf

data class ParallelPbfDecodeReport(
    val workerCount: Int,
    val blockCount: Int,
    val nodeCount: Long,
    val wayCount: Long,
    val relationCount: Long,
    val packedBytes: Long,
    val unpackedBytes: Long,
    val elapsedMillis: Long,
    val decompressionProvider: String,
    val hardwareAccelerated: Boolean,
)
