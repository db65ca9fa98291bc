/*
 * Pairs a PBF block index entry with the primitive block data decoded for it.
 */
package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.pbf.PbfBlockIndexEntry
import de.valvilor.maptools.converter.core.pbf.PrimitiveBlockData

internal data class DecodedMtciBlock(
    val entry: PbfBlockIndexEntry,
    val data: PrimitiveBlockData,
)
