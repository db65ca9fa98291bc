package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * Nests a whole ApplicationUser instead of the bare id Player1 carries.
 */
@Serializable
data class Player2(
    val applicationUser: ApplicationUser
)
