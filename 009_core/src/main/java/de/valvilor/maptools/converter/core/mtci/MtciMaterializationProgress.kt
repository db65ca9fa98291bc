/*
 * Snapshot of one phase: objects written so far against objects expected.
 */
package de.valvilor.maptools.converter.core.mtci

data class MtciMaterializationProgress(
    val phase: MtciSpatialPhase,
    val writtenObjects: Long,
    val expectedObjects: Long,
)
