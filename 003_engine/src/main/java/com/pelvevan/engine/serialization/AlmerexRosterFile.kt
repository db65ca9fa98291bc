/*
 * Bundles a roster with its format-version metadata as one serializable roster-file record.
 */
package com.pelvevan.engine.serialization

import com.pelvevan.engine.rules.common.roster.Roster

import kotlinx.serialization.Serializable

@Serializable
data class AlmerexRosterFile(
    val metadata: AlmerexMetaData,
    val roster: Roster,
)
