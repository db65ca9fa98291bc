/*
 * Lists the dialog kinds the server can ask for; the id beside each constant is its exact wire
 * string, decoded through DialogIdSerializer.
 */
package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.api.serialization.FumbblEnum
import kotlinx.serialization.Serializable

/**
 * The dialog the server asks the client to show.
 */
@Serializable(with = DialogIdSerializer::class)
enum class DialogId(override val id: String) : FumbblEnum {
    INFORMATION("information"),
    YES_OR_NO_QUESTION("yesOrNoQuestion"),
    RE_ROLL("reRoll"),
    SKILL_USE("skillUse"),
    BLOCK_ROLL("blockRoll"),
    APOTHECARY_CHOICE("apothecaryChoice"),
    COIN_CHOICE("coinChoice"),
    RECEIVE_CHOICE("receiveChoice"),
    GAME_STATISTICS("gameStatistics"),
}
