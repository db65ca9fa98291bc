/*
 * Materialization outcome: element counts, missing source nodes, ways and relations, omitted
 * relation members, output bytes, elapsed time and written files.
 */
package de.valvilor.maptools.converter.core.mtci

data class MtciMaterializationReport(
    val nodeCount: Long,
    val wayCount: Long,
    val relationCount: Long,
    val missingSourceNodes: Int,
    val missingSourceWays: Int,
    val missingSourceRelations: Int,
    val omittedRelationMembers: Long,
    val outputBytes: Long,
    val elapsedMillis: Long,
    val files: List<MtciFileDescriptor>,
)
