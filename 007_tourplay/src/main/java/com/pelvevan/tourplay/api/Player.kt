/*
 * A serializable player record: user id, display name, avatar URL and country.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class Player(
    val applicationUserId: String,
    val userNameToShow: String,
    val avatarUrl: String,
    val country: String,
)
