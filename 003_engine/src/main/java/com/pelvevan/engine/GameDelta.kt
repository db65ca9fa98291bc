package com.pelvevan.engine

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.GameActionId
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.statistics.probability.observation.ChanceObservationChange

/**
 * A node the runner passed through.
 */
data class GameStep(val procedure: Procedure, val node: Node)

/**
 * What one action (or the start of a procedure, or an undo) did to the game.
 *
 * @property id the action's position in the game.
 * @property action the action, or `null` for a start.
 * @property owner the team whose coach gave the action, if known.
 * @property steps the nodes passed through, in order.
 * @property commands the commands executed, in order.
 * @property chanceObservations the changes to the chance observations.
 * @property isUndo `true` if this delta takes an earlier one back.
 */
data class GameDelta(
    val id: GameActionId,
    val action: GameAction?,
    val owner: TeamId?,
    val steps: List<GameStep>,
    val commands: List<Command>,
    val chanceObservations: List<ChanceObservationChange>,
    val isUndo: Boolean = false,
)
