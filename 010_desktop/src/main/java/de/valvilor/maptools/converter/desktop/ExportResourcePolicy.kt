/*
 * Decides whether Mapsforge outputs may be written in parallel by checking the processor count and
 * the total and free physical memory against fixed thresholds. detect reads the live values and
 * passes them to from, which makes the decision and can also be called directly with chosen
 * numbers.
 */
package de.valvilor.maptools.converter.desktop

import java.lang.management.ManagementFactory
import kotlin.ranges.coerceAtLeast

internal object ExportResourcePolicy {
    private const val GIB = 1024L * 1024L * 1024L
    private const val MIN_TOTAL_MEMORY_FOR_PARALLEL_OUTPUTS = 16L * GIB
    private const val MIN_FREE_MEMORY_FOR_PARALLEL_OUTPUTS = 10L * GIB
    private const val MIN_PROCESSORS_FOR_PARALLEL_OUTPUTS = 4

    fun detect(): ExportResourceProfile {
        val processors = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        val operatingSystem =
            ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        return from(
            availableProcessors = processors,
            totalMemoryBytes = operatingSystem?.totalMemorySize ?: 0L,
            freeMemoryBytes = operatingSystem?.freeMemorySize ?: 0L
        )
    }

    internal fun from(
        availableProcessors: Int,
        totalMemoryBytes: Long,
        freeMemoryBytes: Long
    ): ExportResourceProfile {
        // All three thresholds must hold. For example, 8 processors and 32 GiB total but only 6
        // GiB free gives false.
        val abundantResources =
            availableProcessors >= MIN_PROCESSORS_FOR_PARALLEL_OUTPUTS &&
                totalMemoryBytes >= MIN_TOTAL_MEMORY_FOR_PARALLEL_OUTPUTS &&
                freeMemoryBytes >= MIN_FREE_MEMORY_FOR_PARALLEL_OUTPUTS
        return ExportResourceProfile(
            availableProcessors = availableProcessors.coerceAtLeast(1),
            totalMemoryBytes = totalMemoryBytes.coerceAtLeast(0L),
            freeMemoryBytes = freeMemoryBytes.coerceAtLeast(0L),
            parallelMapsforgeOutputs = abundantResources
        )
    }
}
