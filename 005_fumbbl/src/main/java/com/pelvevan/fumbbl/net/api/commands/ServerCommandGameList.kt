package com.pelvevan.fumbbl.net.api.commands

import com.pelvevan.fumbbl.net.model.GameList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The list of games the server offers.
 */
@Serializable
@SerialName("serverGameList")
data class ServerCommandGameList(
    override val netCommandId: String = "serverGameList",
    override val commandNr: Int = 0,
    val gameList: GameList,
) : ServerCommand
