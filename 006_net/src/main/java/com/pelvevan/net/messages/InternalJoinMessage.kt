package com.pelvevan.net.messages

// Internal message carrying the action to run when joining.
data class InternalJoinMessage(
    val action: suspend () -> Unit
) : InternalClientMessage
