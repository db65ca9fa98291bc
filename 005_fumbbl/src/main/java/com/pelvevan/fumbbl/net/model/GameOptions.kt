/*
 * Serializable wrapper holding gameOptionArray, a list of GameOption id and value pairs.
 */
package com.pelvevan.fumbbl.net.model

import kotlinx.serialization.Serializable

@Serializable
data class GameOptions(
    val gameOptionArray: List<GameOption>
)
