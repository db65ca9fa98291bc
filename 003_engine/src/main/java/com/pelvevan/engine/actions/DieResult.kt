package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable

/**
 * The result of rolling a single die.
 */
@Serializable
sealed class DieResult : GameAction {
    abstract val value: Int
    abstract val min: Short
    abstract val max: Short

    /**
     * Throws IllegalArgumentException if the value is not a face of this die.
     */
    protected fun checkRange() {
        require(value in min..max) { "${this::class.simpleName} must be in $min..$max: $value" }
    }

    /**
     * Every result this die can show, leaving out those in [except].
     */
    abstract fun allOptions(vararg except: DieResult): List<DieResult>
}
