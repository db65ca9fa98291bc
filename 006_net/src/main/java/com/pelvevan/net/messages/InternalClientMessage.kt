package com.pelvevan.net.messages

/**
 * Messages that are only handled internally in Almerex.
 */
sealed interface InternalClientMessage: ClientMessage
