/*
 * Serializable P2P host states: the client's states plus SETUP_GAME, START_SERVER and
 * WAIT_FOR_CLIENT.
 */
package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

@Serializable
enum class P2PHostState {
    START,
    SETUP_GAME,
    SELECT_TEAM,
    START_SERVER,
    JOIN_SERVER,
    WAIT_FOR_CLIENT,
    ACCEPT_GAME,
    ACCEPTED_GAME,
    RUN_GAME,
    CLOSE_GAME,
    DONE,
}
