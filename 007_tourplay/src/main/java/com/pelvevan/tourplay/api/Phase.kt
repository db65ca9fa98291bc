package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * A phase of a tournament [Category], with the groups played in it.
 */
@Serializable
data class Phase(
    val id: Int,
    val name: String,
    val type: Int,
    val groups: List<Group> = emptyList(),
)
