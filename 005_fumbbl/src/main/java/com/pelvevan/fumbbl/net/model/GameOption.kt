/*
 * Serializable pair of strings; neither field has a default, so decoding requires both.
 */
package com.pelvevan.fumbbl.net.model

import kotlinx.serialization.Serializable

@Serializable
data class GameOption(
    val gameOptionId: String,
    val gameOptionValue: String,
)
