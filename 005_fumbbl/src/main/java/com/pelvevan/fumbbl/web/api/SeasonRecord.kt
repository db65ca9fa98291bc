/*
 * Serializable win, tie and loss totals, without the games count or form.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

@Serializable
data class SeasonRecord(
    val wins: Int,
    val ties: Int,
    val losses: Int
)
