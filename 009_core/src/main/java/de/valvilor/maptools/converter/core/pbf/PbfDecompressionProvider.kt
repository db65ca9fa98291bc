package de.valvilor.maptools.converter.core.pbf

/**
 * Contract for modules that decompress OSM PBF blocks; implementations are discovered via ServiceLoader.
 */
interface PbfDecompressionProvider {
    val id: String
    /**
     * Among available providers that support a compression, the highest priority is used.
     */
    val priority: Int
    val accelerated: Boolean
    val isAvailable: Boolean

    fun supports(compression: PbfCompression): Boolean

    /**
     * expectedSize is the block's declared raw size. maximumSize bounds the output.
     */
    fun decompress(compressed: ByteArray, expectedSize: Int, maximumSize: Int): ByteArray
}
