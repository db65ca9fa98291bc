package com.pelvevan.engine.model.modifiers

import com.pelvevan.engine.rules.common.skills.Duration

/**
 * A modifier added to a die roll.
 */
interface DiceModifier {
    val modifier: Int
    val description: String
}

/**
 * A plain dice modifier, e.g. -1 for each marking opponent.
 */
data class SimpleDiceModifier(override val modifier: Int, override val description: String) : DiceModifier

/**
 * A modifier to a characteristic of a player, removed at [expiresAt].
 */
interface StatModifier {
    val modifier: Int
    val expiresAt: Duration
    val description: String
}

/**
 * Strength gained by a successful Dauntless roll; it lasts until the end of the action.
 */
data class DauntlessStrengthModifier(
    override val modifier: Int,
    override val expiresAt: Duration = Duration.END_OF_ACTION,
) : StatModifier {
    override val description: String get() = "+$modifier ST (Dauntless)"
}

/**
 * A kind of status a player can be in for a while (e.g. rooted to the spot); [label] is shown on
 * the player's card.
 */
interface PlayerStatusEffectType {
    val label: String
}

/**
 * A status effect on a player, removed at [expiresAt].
 */
data class PlayerStatusEffect(val type: PlayerStatusEffectType, val expiresAt: Duration)
