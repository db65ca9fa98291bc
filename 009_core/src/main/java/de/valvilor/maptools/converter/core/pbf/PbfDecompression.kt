/*
 * Chooses a decompression provider for each compression kind from ServiceLoader-discovered modules
 * plus the built-in CPU zlib one, and reports which provider is active for zlib.
 */
package de.valvilor.maptools.converter.core.pbf

import java.io.IOException
import java.util.ServiceLoader

object PbfDecompression {
    /**
     * Discovered once on first use; a failure during loading leaves the list empty instead of
     * throwing.
     */
    private val discoveredProviders: List<PbfDecompressionProvider> by lazy {
        runCatching {
            ServiceLoader.load(PbfDecompressionProvider::class.java).toList()
        }.getOrDefault(emptyList())
    }

    fun accelerationStatus(): PbfAccelerationStatus {
        val selected = select(PbfCompression.ZLIB, discoveredProviders)
        return PbfAccelerationStatus(
            activeProvider = selected.id,
            accelerated = selected.accelerated,
            cudaRuntimeCandidateFound = CudaRuntimeProbe.candidateFound(),
            discoveredProviders = discoveredProviders.map { it.id },
        )
    }

    internal fun decompress(
        compression: PbfCompression,
        compressed: ByteArray,
        expectedSize: Int,
        maximumSize: Int,
    ): ByteArray =
        select(compression, discoveredProviders).decompress(compressed, expectedSize, maximumSize)

    internal fun select(
        compression: PbfCompression,
        additionalProviders: List<PbfDecompressionProvider>,
    ): PbfDecompressionProvider {
        // The CPU provider is appended last, so a discovered provider with equal priority wins,
        // since maxByOrNull keeps the first maximum; a provider whose checks throw is treated as
        // unavailable.
        val providers = additionalProviders + CpuZlibDecompressionProvider
        return providers
            .asSequence()
            .filter { runCatching { it.isAvailable && it.supports(compression) }.getOrDefault(false) }
            .maxByOrNull(PbfDecompressionProvider::priority)
            ?: throw IOException("Für $compression ist kein Dekompressionsmodul verfügbar.")
    }
}
