/*
 * Serializable P2P client states, declared from START to DONE, so ordinals follow that order.
 */
package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

@Serializable
enum class P2PClientState {
    START,
    JOIN_SERVER,
    SELECT_TEAM,
    ACCEPT_GAME,
    ACCEPTED_GAME,
    RUN_GAME,
    CLOSE_GAME,
    DONE,
}
