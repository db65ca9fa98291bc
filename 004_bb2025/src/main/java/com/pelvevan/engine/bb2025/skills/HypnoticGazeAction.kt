/*
 * Supplies the roll step of the Hypnotic Gaze action. The base procedure passes the attacker, the
 * target and the D6 to onRoll, which returns the commands to apply, or null for none.
 */
package com.pelvevan.engine.bb2025.skills

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.common.procedures.actions.target.TargetedRollActionProcedure
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.marks
import com.pelvevan.engine.model.modifiers.SimpleDiceModifier
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.rules.common.testAgainstAgility

/**
 * The Hypnotic Gaze action: an Agility test (-1 for each other opponent marking the player)
 * against an adjacent standing opponent; on a success the target loses its tackle zones.
 */
object HypnoticGazeAction : TargetedRollActionProcedure() {
    override val skill: SkillType = SkillType.HYPNOTIC_GAZE

    override fun onRoll(state: Game, rules: Rules, attacker: Player, target: Player, d6: D6Result): Command? {
        // Counts opposing players, other than the target, that mark the attacker's square. With
        // the target and two more opponents marking, the count is 2.
        val markers = state.otherTeam(attacker.team).players.count { it != target && it.marks(attacker.coordinates) }
        // Adds one -1 modifier per marker, so 2 markers give two modifiers and -2 in total.
        val modifiers = List(markers) { SimpleDiceModifier(-1, "Marked") }
        return if (testAgainstAgility(attacker, d6, modifiers)) {
            // The target keeps its current state, and only the flag passed as false changes. A
            // failed test returns null, so nothing is applied.
            compositeCommandOf(SimpleReport("${target.name} is hypnotised"), SetPlayerState(target, target.state, false))
        } else {
            null
        }
    }
}
