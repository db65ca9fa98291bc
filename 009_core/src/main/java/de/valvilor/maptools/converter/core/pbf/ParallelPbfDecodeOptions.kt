/*
 * Holds the decode thread count and the block buffer limit, and checks both when an instance is
 * created.
 */
package de.valvilor.maptools.converter.core.pbf

data class ParallelPbfDecodeOptions(
    val workerCount: Int = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(1, 16),
    val maximumBufferedBlocks: Int = (workerCount * 2).coerceAtLeast(2),
) {
    /**
     * The default buffer is derived from whatever workerCount is, so 7 workers give 14 blocks. An
     * explicit buffer smaller than workerCount is rejected.
     */
    init {
        require(workerCount >= 1) { "Mindestens ein Dekodier-Thread ist erforderlich." }
        require(maximumBufferedBlocks >= workerCount) {
            "Der Blockpuffer darf nicht kleiner als die Threadanzahl sein."
        }
    }
}
