/*
 * Serializable server message carrying just one required username string.
 */
package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

@Serializable
data class UserMessage(val username: String) : ServerMessage
