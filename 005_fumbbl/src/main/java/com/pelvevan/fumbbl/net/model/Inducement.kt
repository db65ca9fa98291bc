/*
 * Holds one inducement's type, value and use count as a serializable value.
 */
package com.pelvevan.fumbbl.net.model

import kotlinx.serialization.Serializable

/**
 * Property names act as serialized keys, so renaming one changes the format.
 */
@Serializable
data class Inducement(
    val inducementType: String,
    val value: Int,
    val uses: Int
)
