/*
 * Serializable record of three integer counts; backticks let the keyword `for` be a field name.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

@Serializable
data class Cas(
    val delta: Int,
    val `for`: Int,
    val against: Int
)
