/*
 * Serializable record of one player's id, coordinate list, state, cards and card effects.
 */
package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.model.change.PlayerId

import kotlinx.serialization.Serializable

/**
 * Only playerState uses a custom serializer; other fields use kotlinx defaults.
 */
@Serializable
data class PlayerData(
    val playerId: PlayerId,
    val playerCoordinate: List<Int>,
    @Serializable(with = PlayerStateSerializer::class)
    val playerState: PlayerState,
    val cards: List<String>,
    val cardEffects: List<String>
)
