/*
 * Serializable value pairing a Roster with an InscriptionUserPlayer; both fields are required and
 * non-null.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class InscriptionLocal(
    val roster: Roster,
    val player: InscriptionUserPlayer
)
