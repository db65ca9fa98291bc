/*
 * Ties a memory profile to a release callback that gets its maximum heap bytes exactly once,
 * however often close is called.
 */
package de.valvilor.maptools.converter.desktop

internal class WorkerMemoryLease(
    val profile: WorkerMemoryProfile,
    private val release: (Long) -> Unit,
) : AutoCloseable {
    private var closed = false

    override fun close() {
        if (!closed) {
            closed = true
            release(profile.maximumHeapBytes)
        }
    }
}
