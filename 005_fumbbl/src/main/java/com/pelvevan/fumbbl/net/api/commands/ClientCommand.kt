package com.pelvevan.fumbbl.net.api.commands

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A command the client sends to the game server.
 */
@Serializable
@JsonClassDiscriminator("netCommandId")
sealed interface ClientCommand : NetCommand
