/*
 * Holds the counts from one integrity pass. The report is valid only when every duplicate count
 * and every missing-reference count is zero, and requireValid turns a failure into an IOException
 * that quotes those counts.
 */
package de.valvilor.maptools.converter.core.mtci

import java.io.IOException

data class MtciIntegrityReport(
    val nodeCount: Long,
    val wayCount: Long,
    val relationCount: Long,
    val duplicateNodeIds: Long,
    val duplicateWayIds: Long,
    val duplicateRelationIds: Long,
    val missingWayNodeReferences: Long,
    val missingRelationMemberReferences: Long,
) {
    /**
     * Element totals play no part here, so an intermediate with no elements at all is still valid.
     */
    val valid: Boolean
        get() = duplicateNodeIds == 0L &&
            duplicateWayIds == 0L &&
            duplicateRelationIds == 0L &&
            missingWayNodeReferences == 0L &&
            missingRelationMemberReferences == 0L

    fun requireValid() {
        if (!valid) {
            throw IOException(
                "MTCI-Integritätsprüfung fehlgeschlagen: doppelte IDs N=$duplicateNodeIds/W=" +
                    "$duplicateWayIds/R=$duplicateRelationIds, fehlende Referenzen " +
                    "Ways=$missingWayNodeReferences/Relations=$missingRelationMemberReferences.",
            )
        }
    }
}
