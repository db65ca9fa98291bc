package com.pelvevan.engine.model

import kotlinx.serialization.Serializable

/**
 * The sides of a coin, e.g. for the coin toss before kick-off.
 */
@Serializable
enum class Coin {
    HEADS,
    TAILS,
}
