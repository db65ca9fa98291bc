/*
 * Serializable user display data, where country falls back to null when the input omits it.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class ApplicationUser (
        val userNameToShow: String,
        val avatarUrl: String,
        val country: String? = null
)
