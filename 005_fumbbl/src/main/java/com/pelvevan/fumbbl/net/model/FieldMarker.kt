/*
 * Serializable data holding a coordinate list and optional home and away texts.
 */
package com.pelvevan.fumbbl.net.model

import kotlinx.serialization.Serializable

@Serializable
data class FieldMarker(
    val coordinate: List<Int>,
    val homeText: String?,
    val awayText: String?,
)
