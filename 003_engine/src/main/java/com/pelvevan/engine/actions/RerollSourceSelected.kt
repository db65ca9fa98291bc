package com.pelvevan.engine.actions

import com.pelvevan.engine.model.RerollSourceId
import kotlinx.serialization.Serializable

/**
 * The coach uses the given reroll source (a team reroll or a skill) on the current roll.
 */
@Serializable
data class RerollSourceSelected(val source: RerollSourceId) : GameAction
