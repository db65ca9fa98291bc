package com.pelvevan.engine.model

/**
 * Class encoding the direction a player is facing.
 */
enum class PlayerFacing {
    /**
     * Declaration order sets each entry's ordinal, so reordering changes ordinal values.
     */
    LEFT,
    RIGHT,
    UP,
    DOWN,
    UNKNOWN,
}
