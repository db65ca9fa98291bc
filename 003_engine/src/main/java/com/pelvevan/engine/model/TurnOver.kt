package com.pelvevan.engine.model

// Types of event that will trigger a turn over
enum class TurnOver {
    STANDARD,
    /**
     * Touchdowns are split by whether the active or inactive team scored.
     */
    ACTIVE_TEAM_TOUCHDOWN,
    INACTIVE_TEAM_TOUCHDOWN,
    TIME_OUT,
}
