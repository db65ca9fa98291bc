/*
 * Sizes a worker's maximum heap from total and free system memory, less a system reserve and
 * already reserved heap. detect reads operating-system figures, or estimates them, and passes them
 * to from, which does all the arithmetic and can be called directly with fixed numbers.
 */
package de.valvilor.maptools.converter.desktop

import java.lang.management.ManagementFactory

internal object WorkerMemoryPolicy {
    private const val MIB = 1_024L * 1_024L
    private const val GIB = 1_024L * MIB
    private const val MINIMUM_HEAP_BYTES = GIB
    private const val MAXIMUM_HEAP_BYTES = 32L * GIB
    private const val MINIMUM_SYSTEM_RESERVE_BYTES = 2L * GIB
    private const val ALLOCATION_GRANULARITY_BYTES = 256L * MIB

    fun detect(reservedHeapBytes: Long = 0): WorkerMemoryProfile {
        val runtime = Runtime.getRuntime()
        val operatingSystem =
            ManagementFactory.getOperatingSystemMXBean()
                // The cast yields null when the com.sun extension is absent, which triggers the
                // estimates below.
                as? com.sun.management.OperatingSystemMXBean
        // The estimate is four times the JVM maximum heap, so at least 4 GiB.
        val totalMemoryBytes =
            operatingSystem?.totalMemorySize
                ?.takeIf { it > 0 }
                ?: (runtime.maxMemory().coerceAtLeast(MINIMUM_HEAP_BYTES) * 4)
        // The estimate assumes half of total is free.
        val freeMemoryBytes =
            operatingSystem?.freeMemorySize
                ?.takeIf { it > 0 }
                ?: (totalMemoryBytes / 2)

        return from(
            totalMemoryBytes = totalMemoryBytes,
            freeMemoryBytes = freeMemoryBytes,
            reservedHeapBytes = reservedHeapBytes,
        )
    }

    internal fun from(
        totalMemoryBytes: Long,
        freeMemoryBytes: Long,
        reservedHeapBytes: Long = 0,
    ): WorkerMemoryProfile {
        // Total is floored at 1 GiB and free is clamped into 0..total.
        val total = totalMemoryBytes.coerceAtLeast(MINIMUM_HEAP_BYTES)
        val free = freeMemoryBytes.coerceIn(0, total)
        val reserved = reservedHeapBytes.coerceAtLeast(0)
        // Example: total 16 GiB, free 10 GiB, reserved 2 GiB gives reserve 2 GiB and remainingFree
        // 6 GiB. totalShare is 4 GiB and freeShare is 4 GiB, so the heap is 4 GiB. With free 3
        // GiB, remainingFree floors at 1 GiB and freeShare also floors at 1 GiB, so the heap is 1
        // GiB.
        val systemReserve =
            maxOf(MINIMUM_SYSTEM_RESERVE_BYTES, total / 8)
        val remainingFree =
            (free - systemReserve - reserved)
                .coerceAtLeast(MINIMUM_HEAP_BYTES)
        val totalShare = (total / 4).coerceAtLeast(MINIMUM_HEAP_BYTES)
        val freeShare =
            (remainingFree * 2 / 3).coerceAtLeast(MINIMUM_HEAP_BYTES)
        val unrounded =
            minOf(
                MAXIMUM_HEAP_BYTES,
                totalShare,
                freeShare,
            )
        // Round down to whole allocation units.
        val rounded =
            (unrounded / ALLOCATION_GRANULARITY_BYTES) *
                ALLOCATION_GRANULARITY_BYTES
        return WorkerMemoryProfile(
            maximumHeapBytes = rounded.coerceAtLeast(MINIMUM_HEAP_BYTES),
            totalMemoryBytes = total,
            freeMemoryBytes = free,
            reservedHeapBytes = reserved,
        )
    }
}
