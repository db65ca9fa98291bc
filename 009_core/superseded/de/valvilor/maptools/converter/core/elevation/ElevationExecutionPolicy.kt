/*
 * Chooses how many elevation worker threads to run and how many buffer bytes each worker gets,
 * based on processor count and memory. detect reads the live JVM and operating-system figures and
 * passes them to from, which does all the arithmetic, so from can also be called with fixed
 * numbers. The worker count is the smaller of a CPU-based limit and a memory-based limit, and the
 * buffer size is picked from the memory budget left per worker.
 */
package de.valvilor.maptools.converter.core.elevation

import java.lang.management.ManagementFactory

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object ElevationExecutionPolicy {
    fun detect(): ElevationExecutionOptions {
        val runtime = Runtime.getRuntime()
        // The safe cast yields null where the com.sun extension is absent; then the maximum heap
        // stands in for total memory and the remaining heap for free memory.
        val operatingSystem = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        val used = runtime.totalMemory() - runtime.freeMemory()
        return from(
            availableProcessors = runtime.availableProcessors(),
            totalMemoryBytes = operatingSystem?.totalMemorySize ?: runtime.maxMemory(),
            freeMemoryBytes = operatingSystem?.freeMemorySize ?: runtime.maxMemory() - used,
            heapHeadroomBytes = (runtime.maxMemory() - used).coerceAtLeast(0
            )
        )
    }

    internal fun from(
        availableProcessors: Int,
        totalMemoryBytes: Long,
        freeMemoryBytes: Long,
        heapHeadroomBytes: Long
    ): ElevationExecutionOptions {
        val processors = availableProcessors.coerceAtLeast(1)
        // One processor is left free: 8 processors give 7 workers, 1 or 2 give 1, and 32 give 16.
        val cpuWorkers = (processors - 1).coerceIn(minimumValue = 1, maximumValue = MAX_WORKERS)
        // The reserve is a quarter of total memory but at least 768 MiB, so 16 GiB total reserves
        // 4 GiB.
        val systemReserve =
            maxOf(MIN_SYSTEM_RESERVE, totalMemoryBytes.coerceAtLeast(minimumValue = 0) / 4)
        val physicalBudget = (freeMemoryBytes.coerceAtLeast(
            minimumValue = 0) - systemReserve
        ).coerceAtLeast(minimumValue = MEMORY_PER_WORKER)
        val heapBudget =
            heapHeadroomBytes.coerceAtLeast(minimumValue = MEMORY_PER_WORKER)
        val workerBudget = minOf(physicalBudget, heapBudget)
        // For example, a 4 GiB budget gives 128, which is capped to 16.
        val memoryWorkers =
            (workerBudget / MEMORY_PER_WORKER).coerceIn(minimumValue = 1,
                maximumValue = MAX_WORKERS.toLong()).toInt()

        val workers = minOf(cpuWorkers, memoryWorkers)
        // workers is at least 1, so this never divides by zero.
        val perWorkerBudget = workerBudget / workers
        // The buffer is always 1, 2, 4 or 8 MiB; for example, 1 GiB over 16 workers is 64 MiB
        // each, which gives 8 MiB.
        val bufferSize = when {
            perWorkerBudget >= 64 * MIB -> 8 * MIB.toInt()
            perWorkerBudget >= 32 * MIB -> 4 * MIB.toInt()
            perWorkerBudget >= 16 * MIB -> 2 * MIB.toInt()
            else -> 1 * MIB.toInt()
        }
        return ElevationExecutionOptions(workerCount = workers, bufferBytesPerWorker = bufferSize)
    }

    private const val MIB = 1024L * 1024L
    private const val GIB = 1024L * 1024L * 1024L
    private const val MAX_WORKERS = 16
    private const val MAX_BUFFER_BYTES = 8 * MIB.toInt()
    private const val MEMORY_PER_WORKER = 32 * MIB
    private const val MIN_SYSTEM_RESERVE = 768 * MIB
}
