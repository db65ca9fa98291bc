package com.pelvevan.engine.rules

import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.builder.GameType
import com.pelvevan.engine.rules.builder.UndoActionBehavior
import com.pelvevan.engine.rules.common.actions.TeamActions
import com.pelvevan.engine.rules.common.procedures.DieRoll
import com.pelvevan.engine.rules.common.skills.RerollSource
import com.pelvevan.engine.rules.common.skills.SkillSettings

/**
 * A rule set: the pitch, the turn structure, the actions and skills, and the rule decisions that
 * procedures ask for.
 */
interface Rules {
    val name: String
    val gameType: GameType
    val fieldWidth: Int
    val fieldHeight: Int
    val turnsPerHalf: Int
    val undoActionBehavior: UndoActionBehavior
    val teamActions: TeamActions
    val skillSettings: SkillSettings

    /**
     * `true` if the given roll may still be rerolled: no die of it has been rerolled yet.
     */
    fun isRerollAllowed(roll: List<DieRoll<*>>): Boolean

    /**
     * Direction of a throw-in (or punt) from the given direction: a D3 of 1 veers to the left of
     * it, 2 keeps it, 3 veers to the right.
     */
    fun throwIn(direction: Direction, d3: D3Result): Direction

    /**
     * The reroll sources the given player may use for a roll of the given type.
     */
    fun getAvailableRerollSources(state: Game, player: Player, rollType: DiceRollType): List<RerollSource>
}
