/*
 * Reports the active decompression provider, whether it is accelerated, and all discovered
 * providers.
 */
package de.valvilor.maptools.converter.core.pbf

data class PbfAccelerationStatus(
    val activeProvider: String,
    val accelerated: Boolean,
    val cudaRuntimeCandidateFound: Boolean,
    val discoveredProviders: List<String>,
)
