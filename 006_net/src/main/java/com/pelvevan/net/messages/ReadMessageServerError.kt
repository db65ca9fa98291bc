package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * This error means that a message could not be read.
 */
@Serializable
class ReadMessageServerError(
    override val message: String
): ServerError {
    /**
     * Fixed per class; callers supply only the message, never the code.
     */
    override val errorCode: AlmerexErrorCode = AlmerexErrorCode.READ_MESSAGE_ERROR
}
