/*
 * Serializable server error that carries only a caller-supplied message and a fixed error code.
 */
package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * Represents an uncategorized server error.
 */
@Serializable
public class UnknownServerError(
    override val message: String,
) : ServerError {
    /**
     * Set by the class itself rather than the constructor, so every instance reports
     * UNKNOWN_ERROR.
     */
    override val errorCode: AlmerexErrorCode = AlmerexErrorCode.UNKNOWN_ERROR
}
