/*
 * Serializable record that pairs an application user id with a Boolean creator flag.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class Administrator (
    val applicationUserId: String,
    val isCreator: Boolean
)
