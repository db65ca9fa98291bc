/*
 * Setup rule result; top picks the wide zone, players is compared with maxPlayers.
 */
package com.pelvevan.engine.rules.common

data class TooManyPlayersInWideZone(
    val top: Boolean,
    val players: Int,
    val maxPlayers: Int
) : SetupRule
