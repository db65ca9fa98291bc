package com.pelvevan.ui.game.model

/**
 * A callback without arguments that runs [callback] only while [guard] holds, e.g. while the game
 * still waits for the decision that the button was made for.
 */
class GuardedCallback0(private val guard: () -> Boolean, private val callback: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (guard()) callback()
    }
}
