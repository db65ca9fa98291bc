package com.pelvevan.engine.serialization

import com.pelvevan.engine.actions.GameAction
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Class containing the data representing the actual game, player teams and the actions they have taken.
 */
@Serializable
public data class AlmerexGameData(
    val homeTeam: JsonElement,
    val awayTeam: JsonElement,
    val actions: List<GameAction>,
)
