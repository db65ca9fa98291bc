/*
 * Heap limit chosen by WorkerMemoryPolicy, plus the clamped inputs it used.
 */
package de.valvilor.maptools.converter.desktop

internal data class WorkerMemoryProfile(
    val maximumHeapBytes: Long,
    val totalMemoryBytes: Long,
    val freeMemoryBytes: Long,
    val reservedHeapBytes: Long,
)
