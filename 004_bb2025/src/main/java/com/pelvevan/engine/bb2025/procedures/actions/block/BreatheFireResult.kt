package com.pelvevan.engine.bb2025.procedures.actions.block

/**
 * The four outcomes a Breathe Fire attempt can produce.
 */
enum class BreatheFireResult {
    ATTACKER_KNOCKED_DOWN,
    TARGET_PLACED_PRONE,
    TARGET_KNOCKED_DOWN,
    NO_EFFECT,
}
