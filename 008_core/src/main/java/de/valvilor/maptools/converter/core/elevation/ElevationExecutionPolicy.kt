/*
 * Turns machine figures into ElevationExecutionOptions. detect reads the processor count and
 * memory from the JVM runtime and, where the cast succeeds, from the com.sun
 * OperatingSystemMXBean. It then passes them to from, which depends only on its arguments and can
 * therefore be called with chosen numbers.
 */
package de.valvilor.maptools.converter.core.elevation

import java.lang.management.ManagementFactory
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Derives conservative terrain execution limits from the current machine.
 *
 * The worker count is bounded by the available cores, by an absolute
 * ceiling and by the memory that remains after the system reserve.
 */
object ElevationExecutionPolicy {
    private const val MIB = 1_048_576L
    private const val GIB = 1_073_741_824L
    private const val MAX_WORKERS = 32
    private const val MAX_BUFFER_BYTES = 8 * 1024 * 1024
    private const val MEMORY_PER_WORKER = 64L * MIB
    private const val MIN_SYSTEM_RESERVE = 1L * GIB
    private const val MAX_RASTER_CACHE_BYTES = 2L * GIB

    /**
     * If the OS bean is not available, total memory falls back to the heap maximum, and free
     * memory falls back to the heap maximum minus the used heap.
     */
    fun detect(): ElevationExecutionOptions {
        val runtime = Runtime.getRuntime()
        val operatingSystem =
            ManagementFactory.getOperatingSystemMXBean()
                as? com.sun.management.OperatingSystemMXBean
        val usedHeap = runtime.totalMemory() - runtime.freeMemory()
        return from(
            availableProcessors = runtime.availableProcessors(),
            totalMemoryBytes = operatingSystem?.totalMemorySize ?: runtime.maxMemory(),
            freeMemoryBytes = operatingSystem?.freeMemorySize
                ?: (runtime.maxMemory() - usedHeap),
            heapHeadroomBytes = (runtime.maxMemory() - usedHeap).coerceAtLeast(0L),
        )
    }

    internal fun from(
        availableProcessors: Int,
        totalMemoryBytes: Long,
        freeMemoryBytes: Long,
        heapHeadroomBytes: Long,
    ): ElevationExecutionOptions {
        val processors = availableProcessors.coerceAtLeast(1)
        // One processor is left unused. With one or two processors the result is one worker, and
        // it never exceeds 32.
        val cpuWorkers = (processors - 1).coerceIn(1, MAX_WORKERS)
        // The reserve is the larger of 1 GiB and one eighth of total memory; for example, 16 GiB
        // total gives 2 GiB.
        val systemReserve = max(
            MIN_SYSTEM_RESERVE,
            totalMemoryBytes.coerceAtLeast(0L) / 8L,
        )
        // Never below 64 MiB, so at least one worker is still allowed when free memory is below
        // the reserve.
        val workerBudget = (freeMemoryBytes.coerceAtLeast(0L) - systemReserve)
            .coerceAtLeast(MEMORY_PER_WORKER)
        val heapSafeBudget = heapHeadroomBytes.coerceAtLeast(MEMORY_PER_WORKER)
        val allocatableBudget = min(workerBudget, heapSafeBudget)
        // The raster cache takes a quarter of that budget, reserved from within
        // the same budget and bounded by a floor and a ceiling.
        val rasterCache = (allocatableBudget / 4L)
            .coerceIn(
                ElevationExecutionOptions.MIN_RASTER_CACHE_BYTES,
                MAX_RASTER_CACHE_BYTES,
            )
        val workerBudgetAfterCache =
            (allocatableBudget - rasterCache).coerceAtLeast(MEMORY_PER_WORKER)
        // Continuing the example, 3 GiB / 64 MiB = 48, which is capped to 32.
        val memoryWorkers = (workerBudgetAfterCache / MEMORY_PER_WORKER)
            .coerceIn(1L, MAX_WORKERS.toLong())
            .toInt()
        val workerCount = min(cpuWorkers, memoryWorkers)
        // With 8 processors the example gives 7 workers and about 439 MiB each, which maps to the
        // 8 MiB bucket.
        val bufferPerWorker = workerBudgetAfterCache / workerCount
        // The buffer is rounded down to one of four fixed sizes, and each of them satisfies the
        // 256 KiB minimum in ElevationExecutionOptions.
        val normalizedBuffer = when {
            bufferPerWorker >= 128L * MIB -> MAX_BUFFER_BYTES
            bufferPerWorker >= 64L * MIB -> 4 * 1024 * 1024
            bufferPerWorker >= 32L * MIB -> 2 * 1024 * 1024
            else -> 1024 * 1024
        }
        return ElevationExecutionOptions(
            workerCount = workerCount,
            bufferBytesPerWorker = normalizedBuffer,
            rasterCacheBytes = rasterCache,
        )
    }
}
