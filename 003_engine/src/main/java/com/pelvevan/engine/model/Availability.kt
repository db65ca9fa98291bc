package com.pelvevan.engine.model

/**
 * Describes the availability of a player on the field, and
 * if they have done an Action or not.
 */
enum class Availability {
    /** The player is available to be selected for an action */
    AVAILABLE,
    /** The player is currently performing an action */
    IS_ACTIVE,
    /** The player has performed an action */
    HAS_ACTIVATED,
    /** The player is not available */
    UNAVAILABLE
}
