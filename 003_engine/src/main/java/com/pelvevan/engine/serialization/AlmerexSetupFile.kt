package com.pelvevan.engine.serialization

import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.SetupId
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.rules.builder.GameType
import kotlinx.serialization.Serializable

/**
 * Class representing the structure of a setup file.
 */
@Serializable
data class AlmerexSetupFile(
    val metadata: AlmerexMetaData,
    val id: SetupId,
    val name: String,
    val gameType: GameType,
    val team: TeamId?, // Teams are optional
    val formation: Map<PlayerNo, RelativeCoordinate>,
)
