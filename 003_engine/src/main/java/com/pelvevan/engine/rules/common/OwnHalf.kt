package com.pelvevan.engine.rules.common

import com.pelvevan.engine.model.Player

/**
 * Error representing if some players are outside the team's own half.
 */
data class OwnHalf(val invalidPlayers: List<Player>) : SetupRule
