/*
 * Progress value passed to the writer's onProgress callback; expectedObjects is optional and
 * defaults to null.
 */
package de.valvilor.maptools.converter.core.pbf

public data class MtciPbfWriteProgress(
    val phase: MtciPbfWritePhase,
    val writtenObjects: Long,
    val writtenBlocks: Int,
    val expectedObjects: Long? = null,
)
