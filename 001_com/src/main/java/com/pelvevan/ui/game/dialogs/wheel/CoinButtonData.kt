/*
 * Describes a wheel-dialog button bound to a Coin, supplying a lazy label, guarded action,
 * optional roll animation and mutable angles for ButtonData.
 */
package com.pelvevan.ui.game.dialogs.wheel

import com.pelvevan.engine.model.Coin
import com.pelvevan.ui.game.model.GuardedCallback0

/**
 * Wrapper for a button using a coin.
 */
data class CoinButtonData(
    override val id: ButtonId,
    val value: Coin,
    val enabled: Boolean = true,
    override val label: () -> String,
    override val action: GuardedCallback0,
    override val animateRoll: RollAnimationData<*>? = null,
) : ButtonData {

    /**
     * Body properties like these angles start at zero and are excluded from the data class's
     * equals, hashCode, toString and copy.
     */
    override var targetAngle = 0f
    override var defaultStartingAngle = 0f
}
