/*
 * Pairs a block index entry with its unpacked size and statistics.
 */
package de.valvilor.maptools.converter.core.pbf

internal data class DecodedPrimitiveBlock(
    val entry: PbfBlockIndexEntry,
    val unpackedBytes: Int,
    val statistics: PrimitiveBlockStatistics,
)
