package com.pelvevan.net.messages

// Internal message carrying the action used to shut down the game.
data class InternalShutdownMessage(
    val action: suspend () -> Unit
) : InternalClientMessage
