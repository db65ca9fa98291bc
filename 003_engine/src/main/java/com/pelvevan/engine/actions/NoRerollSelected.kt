package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable

// Used to pick the "No Reroll" option when rolling D6's
@Serializable
data class NoRerollSelected(val dicePoolId: Int = 0): GameAction
