/*
 * Player actions under the names the server uses. Several come paired with a second constant whose
 * id ends in Move, such as blitz and blitzMove, and each decodes as its own value.
 */
package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.api.serialization.FumbblEnum
import kotlinx.serialization.Serializable

/**
 * The action a player takes, as the game server names it.
 */
@Serializable(with = PlayerActionSerializer::class)
enum class PlayerAction(override val id: String) : FumbblEnum {
    MOVE("move"),
    BLOCK("block"),
    BLITZ("blitz"),
    BLITZ_MOVE("blitzMove"),
    HAND_OVER("handOver"),
    HAND_OVER_MOVE("handOverMove"),
    PASS("pass"),
    PASS_MOVE("passMove"),
    FOUL("foul"),
    FOUL_MOVE("foulMove"),
    STAND_UP("standUp"),
    THROW_TEAM_MATE("throwTeamMate"),
    THROW_TEAM_MATE_MOVE("throwTeamMateMove"),
    GAZE("gaze"),
    DUMP_OFF("dumpOff"),
}
