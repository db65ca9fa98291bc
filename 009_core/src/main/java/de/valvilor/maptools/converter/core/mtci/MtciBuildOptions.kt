/*
 * Holds MTCI build settings (shard count and parallel PBF decoding) and checks them on
 * construction.
 */
package de.valvilor.maptools.converter.core.mtci

import de.valvilor.maptools.converter.core.pbf.ParallelPbfDecodeOptions

data class MtciBuildOptions(
    val shardCount: Int = 64,
    val parallel: ParallelPbfDecodeOptions = ParallelPbfDecodeOptions(),
) {
    init {
        // One set bit means a power of two, so 64 passes while 48 or 2048 throws.
        require(shardCount in 1..1024 && shardCount.countOneBits() == 1) {
            "Die MTCI-Shardanzahl muss eine Zweierpotenz zwischen 1 und 1024 sein."
        }
    }
}
