/*
 * Holds a serializable game count, win, tie and loss totals, a form string, Td and Cas.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

@Serializable
data class Record(
    val games: Int,
    val wins: Int,
    val ties: Int,
    val losses: Int,
    val form: String,
    val td: Td,
    val cas: Cas
)
