package com.pelvevan.engine.rules.builder

/**
 * Behavior related to whether an action is allowed to be undone or not.
 */
enum class UndoActionBehavior {

    /** These actions are never allowed to be undone. */
    NOT_ALLOWED,

    /**
     * Only actions that weren't affected by a random roll can be undone.
     */
    ONLY_NON_RANDOM_ACTIONS,

    /** All actions can be undone. */
    ALLOWED;
}
