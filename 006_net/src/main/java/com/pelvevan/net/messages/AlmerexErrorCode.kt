package com.pelvevan.net.messages

/**
 * Codes used by the Almerex application.
 */
enum class AlmerexErrorCode(val code: Short) {
    /**
     * Each entry carries an explicit Short code, separate from declaration order, so keep codes
     * unique.
     */
    UNKNOWN_ERROR(1),
    INVALID_TEAM(2), // Client attempted to join a game using an invalid team
    READ_MESSAGE_ERROR(3), // Couldn't deserialize message from the client
    PROTOCOL_ERROR(4), // Generic Protocol level error
    OUT_OF_ORDER_GAME_ACTION(5),
    INVALID_GAME_ACTION_TYPE(6),
    INVALID_GAME_ACTION_OWNER(7)
}
