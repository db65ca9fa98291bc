/*
 * Metadata for one output file: type, shard, record count, size and SHA-256.
 */
package de.valvilor.maptools.converter.core.mtci

data class MtciFileDescriptor(
    val name: String,
    val type: String,
    val shard: Int,
    val records: Long,
    val bytes: Long,
    val sha256: String,
)
