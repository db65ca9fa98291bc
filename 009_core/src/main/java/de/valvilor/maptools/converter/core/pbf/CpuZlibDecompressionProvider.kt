/*
 * Inflates ZLIB-compressed PBF blocks in plain Java as a provider with priority 0 and no
 * acceleration, reporting itself always available and supporting ZLIB only.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.InflaterInputStream

/**
 * Java-basierter ZLIB-Fallback, der immer verfügbar ist.
 */
internal object CpuZlibDecompressionProvider : PbfDecompressionProvider {
    override val id: String = "cpu-zlib"
    override val priority: Int = 0
    override val accelerated: Boolean = false
    override val isAvailable: Boolean
        get() = true

    override fun supports(compression: PbfCompression): Boolean =
        compression == PbfCompression.ZLIB

    override fun decompress(compressed: ByteArray, expectedSize: Int, maximumSize: Int): ByteArray {
        require(expectedSize in 0..maximumSize) { "Ungültige erwartete PBF-Blockgröße." }
        val unpacked = InflaterInputStream(ByteArrayInputStream(compressed)).use { input ->
            input.readBounded(maximumSize)
        }
        // The size must match exactly; for example, 1000 expected bytes but 999 inflated gives an
        // IOException.
        if (unpacked.size != expectedSize) {
            throw IOException("Die entpackte PBF-Blockgröße stimmt nicht mit raw_size überein.")
        }
        return unpacked
    }
}
