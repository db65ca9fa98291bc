/*
 * Holds five integer stats for a roster position, serializable by kotlinx; PA accepts null.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

@Serializable
data class RosterPositionStats(
    val MA: Int,
    val ST: Int,
    val AG: Int,
    val PA: Int?,
    val AV: Int
)
