/*
 * Serializable wrapper whose single property, gameListEntries, holds a list of GameData entries.
 */
package com.pelvevan.fumbbl.net.model

import kotlinx.serialization.Serializable

@Serializable
data class GameList(
    val gameListEntries: List<GameData>
)
