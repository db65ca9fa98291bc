package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * An error the server sends to the client whose message caused it.
 */
@Serializable
sealed interface ServerError : ServerMessage {
    val message: String
    val errorCode: AlmerexErrorCode
}
