/*
 * Serializable value bundling a player, a tournament and a category into one inscription record.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class Inscription(
    val player: InscriptionPlayer,
    val tournament: Tournament,
    val category: Category
)
