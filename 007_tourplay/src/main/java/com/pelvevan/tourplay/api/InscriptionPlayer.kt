/*
 * A kotlinx-serializable record holding only a player's application user id.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class InscriptionPlayer(
    val applicationUserId: String
)
