/*
 * Serializable server error for a client that chose an invalid team.
 */
package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

@Serializable
class InvalidTeamServerError(
    override val message: String,
): ServerError {
    /**
     * Fixed at INVALID_TEAM (code 2), so only the message varies.
     */
    override val errorCode: AlmerexErrorCode = AlmerexErrorCode.INVALID_TEAM
}
