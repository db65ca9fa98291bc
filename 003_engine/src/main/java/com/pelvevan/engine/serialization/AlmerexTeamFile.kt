/*
 * Gathers metadata, a serialized team and a roster into a team file; buildTeamFile is the builder
 * entry point. The setters may run in any order inside the block, and build fills in whatever was
 * left unset.
 */
package com.pelvevan.engine.serialization

import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.common.roster.Roster
import kotlinx.serialization.Serializable

/**
 * A team saved on its own (.jrt), with the roster it was built from.
 */
@Serializable
data class AlmerexTeamFile(
    val metadata: AlmerexMetaData,
    val team: SerializedTeam,
    val roster: Roster,
)

class AlmerexTeamFileBuilder {
    private var metadata: AlmerexMetaData? = null
    private var team: SerializedTeam? = null
    private var roster: Roster? = null

    fun setMetadata(metadata: AlmerexMetaData) { this.metadata = metadata }
    fun setTeam(team: Team) { this.team = SerializedTeam.serialize(team) }
    fun setRoster(roster: Roster) { this.roster = roster }

    /**
     * Metadata defaults to FILE_FORMAT_VERSION. With no setTeam call, build throws
     * IllegalStateException. With no setRoster call, the roster inside the serialized team is
     * used; `team` here means the builder's property, which the line above has already checked for
     * null.
     */
    fun build(): AlmerexTeamFile = AlmerexTeamFile(
        metadata = metadata ?: AlmerexMetaData(FILE_FORMAT_VERSION),
        team = team ?: throw IllegalStateException("A team file needs a team"),
        roster = roster ?: team!!.roster,
    )
}

fun buildTeamFile(block: AlmerexTeamFileBuilder.() -> Unit): AlmerexTeamFile = AlmerexTeamFileBuilder().apply(block).build()
