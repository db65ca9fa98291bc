package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * This error means that the protocol between client and server was violated.
 */
@Serializable
class ProtocolErrorServerError(
    override val message: String
): ServerError {
    /**
     * Fixed per class, so every instance reports PROTOCOL_ERROR whatever the message.
     */
    override val errorCode: AlmerexErrorCode = AlmerexErrorCode.PROTOCOL_ERROR
}
