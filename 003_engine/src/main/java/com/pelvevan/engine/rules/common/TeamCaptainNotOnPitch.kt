/*
 * Setup rule result carrying the ids of the available players as a list.
 */
package com.pelvevan.engine.rules.common

import com.pelvevan.engine.model.PlayerId

data class TeamCaptainNotOnPitch(val availablePlayers: List<PlayerId>) : SetupRule
