/*
 * Defines a serializable change record whose value is a nullable PlayerAction, keyed by an
 * optional string, using the same wire field names as the other ModelChange records.
 */
package com.pelvevan.fumbbl.net.model.change

import com.pelvevan.fumbbl.net.model.ModelChangeId
import com.pelvevan.fumbbl.net.model.PlayerAction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id defaults to GAME_SET_DEFENDER_ACTION, so decoding works without a modelChangeId field,
 * and a null value is accepted.
 */
@Serializable
@SerialName("gameSetDefenderAction")
data class GameSetDefenderAction(
    @SerialName(value="modelChangeId") override val id: ModelChangeId = ModelChangeId.GAME_SET_DEFENDER_ACTION,
    @SerialName(value="modelChangeKey") override val key: String?,
    @SerialName(value="modelChangeValue") override val value: PlayerAction?,
): ModelChange
