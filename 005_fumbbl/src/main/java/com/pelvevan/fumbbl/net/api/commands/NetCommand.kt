package com.pelvevan.fumbbl.net.api.commands

/**
 * A command sent over the FUMBBL game connection. [netCommandId] is the command's JSON type tag.
 */
interface NetCommand {
    val netCommandId: String
}
