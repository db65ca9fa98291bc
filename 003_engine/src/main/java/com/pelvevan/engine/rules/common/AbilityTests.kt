package com.pelvevan.engine.rules.common

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.model.marks
import com.pelvevan.engine.model.modifiers.SimpleDiceModifier
import com.pelvevan.engine.model.modifiers.DiceModifier
import com.pelvevan.engine.utils.sum

/**
 * Return `true` if the D6 roll plus modifiers reaches the player's agility.
 * A natural 1 always fails and a natural 6 always succeeds.
 */
fun testAgainstAgility(
    player: Player,
    d6: D6Result,
    modifiers: List<DiceModifier>
): Boolean {
    val target = player.agility
    // Modifiers only count on 2 to 5. For example, agility 3, roll 2 and +1 gives 3, which passes.
    return when (d6.value) {
        1 -> false
        in 2..5 -> d6.value + modifiers.sum() >= target
        6 -> true
        else -> error("Invalid value: ${d6.value}")
    }
}

/**
 * -1 for each opponent of [player] that marks [square].
 */
fun markedModifiers(state: Game, player: Player, square: PitchCoordinate = player.coordinates): List<DiceModifier> =
    state.otherTeam(player.team).players.filter { it.marks(square) }.map { SimpleDiceModifier(-1, "marked by ${it.name}") }
