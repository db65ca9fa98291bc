/*
 * Serializable value pairing a group name with its own id and a phase id.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class Group(
    val name: String,
    val phaseId: Int,
    val id: Int
)
