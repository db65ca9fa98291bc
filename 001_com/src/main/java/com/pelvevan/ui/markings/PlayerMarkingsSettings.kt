package com.pelvevan.ui.markings

import com.pelvevan.engine.model.PlayerId
import kotlinx.serialization.Serializable

/**
 * Settings for player markings
 */
@Serializable
data class PlayerMarkingsSettings(
    // If true, player markers are enabled, otherwise false.
    val enabled: Boolean = true,

    // List of player markings.
    val markings: List<PlayerMarking> = getDefaultPlayerMarkings(),

    // Map of specific markings for players.
    val playerOverrides: Map<PlayerId, String> = mapOf()
)
