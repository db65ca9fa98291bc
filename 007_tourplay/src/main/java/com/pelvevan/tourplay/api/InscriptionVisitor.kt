/*
 * Bundles a roster and a user player into one kotlinx-serializable value, so both field types must
 * be serializable too.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class InscriptionVisitor(
    val roster: InscriptionRoster,
    val player: InscriptionUserPlayer
)
