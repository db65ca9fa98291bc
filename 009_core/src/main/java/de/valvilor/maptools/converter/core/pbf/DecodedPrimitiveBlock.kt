package de.valvilor.maptools.converter.core.pbf

/**
 * One decoded block, paired with the index entry it came from.
 */
private data class DecodedPrimitiveBlock(
    val entry: PbfBlockIndexEntry,
    val unpackedBytes: Int,
    val statistics: PrimitiveBlockStatistics,
)
