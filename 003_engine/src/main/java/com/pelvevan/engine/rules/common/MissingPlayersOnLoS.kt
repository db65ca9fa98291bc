/*
 * Setup rule result giving the player count found against the required count.
 */
package com.pelvevan.engine.rules.common

data class MissingPlayersOnLoS(
    val players: Int,
    val requiredPlayers: Int,
) : SetupRule
