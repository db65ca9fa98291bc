package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * Base class for all network messages over the wire.
 */
@Serializable
sealed interface NetMessage
