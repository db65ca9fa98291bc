package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * Nests a whole ApplicationUser instead of the bare id InscriptionPlayer carries.
 */
@Serializable
data class InscriptionUserPlayer(
    val applicationUser: ApplicationUser
)
