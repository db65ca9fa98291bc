package com.pelvevan.fumbbl.net.api.commands

import com.pelvevan.fumbbl.net.model.FieldMarker
import com.pelvevan.fumbbl.net.model.GameOptions
import com.pelvevan.fumbbl.net.model.PlayerData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The state of the game joined: its options, the players on the field and the field markers.
 */
@Serializable
@SerialName("serverGameState")
data class ServerCommandGameState(
    override val netCommandId: String = "serverGameState",
    override val commandNr: Int,
    val gameOptions: GameOptions,
    val playerDataArray: List<PlayerData> = emptyList(),
    val fieldMarkerArray: List<FieldMarker> = emptyList(),
) : ServerCommand
