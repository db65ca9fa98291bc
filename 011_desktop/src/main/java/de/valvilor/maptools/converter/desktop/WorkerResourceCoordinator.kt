/*
 * Tracks the heap reserved by active workers, so that each new memory profile is detected against
 * what other workers already hold. Each lease gives its bytes back through release.
 */
package de.valvilor.maptools.converter.desktop

import kotlin.ranges.coerceAtLeast

internal object WorkerResourceCoordinator {
    private var reservedHeapBytes = 0L

    @Synchronized
    fun acquire(): WorkerMemoryLease {
        val profile = WorkerMemoryPolicy.detect(reservedHeapBytes)
        reservedHeapBytes += profile.maximumHeapBytes
        return WorkerMemoryLease(profile, ::release)
    }

    @Synchronized
    private fun release(bytes: Long) {
        // Clamping at zero keeps the reservation from going negative after repeated releases.
        reservedHeapBytes = (reservedHeapBytes - bytes).coerceAtLeast(0L)
    }
}
